package com.prinotra.gestures;

import com.prinotra.gestures.classifier.Distribution;

interface IGestureRecognitionListener {

	void onGestureLearned(String gestureName);

	void onTrainingSetDeleted(String trainingSet);

	void onGestureRecognized(in Distribution distribution);
}
