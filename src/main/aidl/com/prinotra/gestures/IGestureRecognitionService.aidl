package com.prinotra.gestures;

import com.prinotra.gestures.GestureInfo;
import com.prinotra.gestures.IGestureRecognitionListener;

interface IGestureRecognitionService {

	void setActiveDir(String dir);

	void startClassificationMode(String trainingSet);

	void startLearnMode(String trainingSet, String label);

	void stopLearnMode();

	void cancelGesture(String trainingSet);

	void setIdentifier(String identifier);

	void setDescription(String description);

	void registerListener(IGestureRecognitionListener listener);

	void unregisterListener(IGestureRecognitionListener listener);

	List<GestureInfo> getGestureInfoList(String trainingSet);

	boolean updateIdentifier(String trainingSet, String oldIdentifier, String newIdentifier);

	boolean deleteByIdentifier(String trainingSet, String identifier);
}
