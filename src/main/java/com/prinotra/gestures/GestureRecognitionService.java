package com.prinotra.gestures;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.prinotra.gestures.classifier.Distribution;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Gestures made by moving the phone. The accelerometer's samples from the moment the phone leaves
 * rest until it rests again make one gesture. In learn mode the gesture is kept as a sample of the
 * training set, in the file <trainingSet>.gst of the active dir; in classification mode it is
 * compared with every sample by dynamic time warping and the nearest one is reported. Listeners
 * are called on the main thread, where the sensor's events arrive.
 */
public class GestureRecognitionService extends Service implements SensorEventListener {

	/**
	 * The phone moves while the length of its acceleration differs from gravity by more than this
	 * (m/s^2).
	 */
	private static final float MOVING = 2f;

	/**
	 * A gesture ends after this many samples at rest (0.2 s at SENSOR_DELAY_GAME).
	 */
	private static final int REST_SAMPLES = 10;

	/**
	 * A sample of a training set: its gesture's accelerometer values.
	 */
	static class Sample extends GestureInfo {
		/**
		 * One row per accelerometer event, each holding x, y and z.
		 */
		float[][] values;

		Sample(String identifier, String label, String description, float[][] values) {
			super(identifier, label, description);
			this.values = values;
		}
	}

	private SensorManager mSensorManager;
	private final List<IGestureRecognitionListener> mListeners = new ArrayList<IGestureRecognitionListener>();

	private String mActiveDir;
	private String mClassificationSet;
	private String mLearnSet;
	private boolean mLearning = false;
	private String mLabel;
	/**
	 * These start empty because save writes them with writeUTF, which takes no null.
	 */
	private String mIdentifier = "";
	private String mDescription = "";
	private String mLastLearnedSet;

	private List<float[]> mGesture = new ArrayList<float[]>();
	/**
	 * Rest samples after the last movement. They join the gesture if movement resumes, and end it
	 * at REST_SAMPLES.
	 */
	private List<float[]> mRest = new ArrayList<float[]>();

	private final IGestureRecognitionService.Stub mBinder = new IGestureRecognitionService.Stub() {
		@Override
		public void setActiveDir(String dir) {
			mActiveDir = dir;
		}

		@Override
		public void startClassificationMode(String trainingSet) {
			mClassificationSet = trainingSet;
		}

		@Override
		public void startLearnMode(String trainingSet, String label) {
			mLearnSet = trainingSet;
			mLabel = label;
			mLearning = true;
		}

		@Override
		public void stopLearnMode() {
			mLearning = false;
		}

		/**
		 * Removes the sample learned last, if it is still there.
		 */
		@Override
		public void cancelGesture(String trainingSet) {
			// Only the set learned into last counts. Afterwards mLastLearnedSet is null, so a
			// second call removes nothing.
			if (trainingSet.equals(mLastLearnedSet)) {
				List<Sample> samples = load(trainingSet);
				samples.remove(samples.size() - 1);
				save(trainingSet, samples);
				mLastLearnedSet = null;
			}
		}

		@Override
		public void setIdentifier(String identifier) {
			mIdentifier = identifier;
		}

		@Override
		public void setDescription(String description) {
			mDescription = description;
		}

		@Override
		public void registerListener(IGestureRecognitionListener listener) {
			mListeners.add(listener);
		}

		@Override
		public void unregisterListener(IGestureRecognitionListener listener) {
			mListeners.remove(listener);
		}

		@Override
		public List<GestureInfo> getGestureInfoList(String trainingSet) {
			// As GestureInfo only the three strings are parcelled, so the values do not cross the
			// binder.
			return new ArrayList<GestureInfo>(load(trainingSet));
		}

		@Override
		public boolean updateIdentifier(String trainingSet, String oldIdentifier, String newIdentifier) {
			List<Sample> samples = load(trainingSet);
			boolean found = false;
			for (Sample sample : samples) {
				if (sample.identifier.equals(oldIdentifier)) {
					sample.identifier = newIdentifier;
					found = true;
				}
			}
			// Every sample with the old identifier is renamed; the file is rewritten even when
			// none matches.
			save(trainingSet, samples);
			return found;
		}

		@Override
		public boolean deleteByIdentifier(String trainingSet, String identifier) {
			List<Sample> samples = load(trainingSet);
			boolean found = false;
			for (Iterator<Sample> i = samples.iterator(); i.hasNext(); ) {
				if (i.next().identifier.equals(identifier)) {
					i.remove();
					found = true;
				}
			}
			// The file is rewritten even when nothing matched.
			save(trainingSet, samples);
			return found;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// SENSOR_DELAY_GAME sets the rate that REST_SAMPLES is counted in.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onDestroy() {
		mSensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The framework may reuse the event's array, so the values kept are a copy.
		float[] values = event.values.clone();
		// This compares the length of (x, y, z) with 9.81. A length of 9.8 counts as rest, while
		// 12.5 or 7.0 count as moving.
		if (Math.abs(Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]) - SensorManager.GRAVITY_EARTH) > MOVING) {
			// Short rests within a movement belong to it.
			mGesture.addAll(mRest);
			mRest.clear();
			mGesture.add(values);

		} else if (!mGesture.isEmpty()) {
			// Rest before any movement is ignored. The rest that ends a gesture is left out of it.
			mRest.add(values);
			if (mRest.size() == REST_SAMPLES) {
				// Copied out before the lists are cleared for the next gesture.
				float[][] gesture = mGesture.toArray(new float[mGesture.size()][]);
				mGesture.clear();
				mRest.clear();
				// Learning wins over classification; with neither set the gesture is dropped.
				if (mLearning) {
					learn(gesture);
				} else if (mClassificationSet != null) {
					classify(gesture);
				}
			}
		}
	}

	private void learn(float[][] gesture) {
		List<Sample> samples = load(mLearnSet);
		samples.add(new Sample(mIdentifier, mLabel, mDescription, gesture));
		save(mLearnSet, samples);
		// Lets cancelGesture remove this sample.
		mLastLearnedSet = mLearnSet;

		// A copy, so a listener may register or unregister while being called.
		for (IGestureRecognitionListener listener : new ArrayList<IGestureRecognitionListener>(mListeners)) {
			try {
				listener.onGestureLearned(mLabel);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void classify(float[][] gesture) {
		List<Sample> samples = load(mClassificationSet);
		// An empty or missing set reports nothing.
		if (samples.isEmpty())
			return;

		Distribution distribution = new Distribution();
		for (Sample sample : samples) {
			distribution.addEntry(sample.identifier, sample.label, distance(gesture, sample.values));
		}

		for (IGestureRecognitionListener listener : new ArrayList<IGestureRecognitionListener>(mListeners)) {
			try {
				listener.onGestureRecognized(distribution);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dynamic time warping: the least sum of squared differences (in (m/s^2)^2) over a pairing of
	 * the two gestures' samples in order, per sample of the longer one. The same movement made
	 * again stays well within 15; a movement along another axis or of another shape goes far
	 * beyond.
	 */
	static double distance(float[][] a, float[][] b) {
		// Row and column 0 stay infinite except cost[0][0]. So every pairing starts with the first
		// samples of both and ends with the last.
		double[][] cost = new double[a.length + 1][b.length + 1];
		for (int i = 0; i <= a.length; i++) {
			for (int j = 0; j <= b.length; j++) {
				cost[i][j] = Double.POSITIVE_INFINITY;
			}
		}
		cost[0][0] = 0;

		for (int i = 1; i <= a.length; i++) {
			for (int j = 1; j <= b.length; j++) {
				double d = 0;
				for (int k = 0; k < 3; k++) {
					d += (a[i - 1][k] - b[j - 1][k]) * (a[i - 1][k] - b[j - 1][k]);
				}
				// Each step pairs the next sample of a, of b or of both. Example: a = [(0,0,0)]
				// and b = [(1,0,0),(0,0,0)] give cost[1][2] = 1, so the distance is 1/2 = 0.5.
				cost[i][j] = d + Math.min(cost[i - 1][j - 1], Math.min(cost[i - 1][j], cost[i][j - 1]));
			}
		}
		// With one side empty and the other not, the result is infinity.
		return cost[a.length][b.length] / Math.max(a.length, b.length);
	}

	/**
	 * The samples of a training set; none when its file is not there yet. The file holds the number
	 * of samples, then for each its identifier, label, description, number of values and the values
	 * (x, y, z).
	 */
	private List<Sample> load(String trainingSet) {
		List<Sample> samples = new ArrayList<Sample>();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(mActiveDir, trainingSet + ".gst"))))) {
			// Reads in the order save writes. A missing file gives an empty list; a read error
			// gives the samples read before it.
			for (int n = in.readInt(); n > 0; n--) {
				Sample sample = new Sample(in.readUTF(), in.readUTF(), in.readUTF(), new float[in.readInt()][3]);
				for (float[] values : sample.values) {
					for (int k = 0; k < 3; k++) {
						values[k] = in.readFloat();
					}
				}
				samples.add(sample);
			}

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return samples;
	}

	private void save(String trainingSet, List<Sample> samples) {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(mActiveDir, trainingSet + ".gst"))))) {
			// Written in the order load reads. writeUTF takes strings of up to 65535 encoded
			// bytes.
			out.writeInt(samples.size());
			for (Sample sample : samples) {
				out.writeUTF(sample.identifier);
				out.writeUTF(sample.label);
				out.writeUTF(sample.description);
				out.writeInt(sample.values.length);
				for (float[] values : sample.values) {
					for (int k = 0; k < 3; k++) {
						out.writeFloat(values[k]);
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
