/*
 * Shows a live camera preview on a surface, turns preview frames into colour-filtered bitmaps, and
 * saves still pictures and video recordings to app storage. The surface callbacks open and release
 * the camera, and openCamera configures it through setParams, which creates the shared static
 * CameraData pair and starts a preview whose frames are posted to this view's Handler.
 * handleMessage moves the current bitmap into mDataOld and decodes the newest YUV frame into mData
 * for the selected colour. capture passes the JPEG from takePicture to a background task that
 * rotates, saves and registers it. startRecord and stopRecord hand the unlocked camera to a
 * MediaRecorder and take it back, locking the screen orientation while recording.
 */
package com.prinotra.iot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.prinotra.iot.db.ControlTable;
import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Camera capture function
 */
class CameraView extends SurfaceView implements SurfaceHolder.Callback,
		PictureCallback, Handler.Callback {
	//camera preference constants
	public final static String PREF_CAMERA_ID = "cameraId";
	//basic members
	public SurfaceHolder mHolder;
	public Camera mCamera;
	public int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Static, so every CameraView shares this pair; setParams replaces both each time a camera is
	 * configured.
	 */
	public static CameraData mDataOld;
	public static CameraData mData;
	/**
	 * Actual preview size read back after setParams, which handleMessage uses to decode mYuvData.
	 */
	public static Size mPreviewSize;
	Handler mHandler;
	/**
	 * Only RGB, BLACK, RED, GREEN and BLUE make handleMessage decode frames; any other index
	 * leaves mData untouched.
	 */
	int mColorIndex = ControlTable.COLORS.UNKNOWN.index;
	boolean mDebugMode = false;
	boolean mTempImage = false;
	/**
	 * Cleared while a picture is being taken and set again by the background save, so only one
	 * capture runs at a time.
	 */
	boolean mCanCapture = false;
	/**
	 * Orientation the activity asked for before recording, restored by stopRecord after the
	 * recording locks it.
	 */
	int mRequestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	//for video
	long mRecordStartTime = 0;//record start time
	/**
	 * Minimum gap in milliseconds between captures, and minimum length of a recording that
	 * stopRecord will end on request.
	 */
	int mTimeInterval = 1000;//record time interval
	/**
	 * Zero or positive while idle and -1 while recording; startRecord starts only when it is not
	 * negative.
	 */
	long mRecordStopTime = 0;//record stop time
	MediaRecorder mMediaRecorder;//for record
	//for camera
	long mCaptureTime = 0;
	String mSavedfilePath = null;
	ProcessTakePicture mPictureTaken;
	/**
	 * Requested preview size, also used as the video size and as the base for choosing the picture
	 * size.
	 */
	Point preViewSize = new Point(640, 480);
	/**
	 * True while handleMessage runs, so frames arriving meanwhile are not posted.
	 */
	boolean mHandlerFlag = false;
	boolean mRunnableFlag = false;
	boolean mRunAsThread = false;
	Smart mSmart = null;
	Activity mActivity;
	PreviewCallback previewCallback = new PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// The message carries no data; handleMessage reads mYuvData, so a later frame can
			// replace this buffer before it is handled.
			if (data != null && mData != null && !mHandlerFlag) {
				if(mRunAsThread) {
					long currentTime = Calendar.getInstance().getTimeInMillis();
					// In thread mode a frame within 400 ms of the previous callback is skipped;
					// the stamp below is refreshed on every callback, skipped or not.
					if( currentTime - mDataOldUpdatedTime <= 400 )
						return;
				}
				Message msg = new Message();
				mYuvData = data;
				mHandler.sendMessage(msg);
			}
			mDataOldUpdatedTime = Calendar.getInstance().getTimeInMillis();
		}
	};

	byte[] mYuvData = null;
	long mDataOldUpdatedTime;
	
/**********************************************
* Camera view initialization
* ********************************************/
	public CameraView(Activity activity, boolean runAsThread) {
		super(activity);
		mCanCapture = false;
		mActivity = activity;
		mRunAsThread = runAsThread;
		init();
	}

	public CameraView(Activity activity, AttributeSet attr, boolean runAsThread) {
		super(activity, attr);
		mCanCapture = false;
		mActivity = activity;
		mRunAsThread = runAsThread;
		init();
	}
	
	public CameraView(Activity activity, int colorIndex, boolean runAsThread) {
		super(activity);
		mColorIndex = colorIndex;
		mCanCapture = false;
		mActivity = activity;
		mRunAsThread = runAsThread;
		init();
	}

	public void init() {
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The Handler is bound to the looper of the thread that builds the view, so handleMessage
		// runs there.
		mHandler = new Handler(this);
	}
	
/**********************************************
* Open and release camera 
* ********************************************/
	public boolean openCamera() throws Exception {
		try{
			// Saved so stopRecord, called through releaseCamera, restores this orientation rather
			// than a stale one.
			mRequestedOrientation = mActivity.getRequestedOrientation();

			releaseCamera();

			if (mCamera == null) {
				try {
					mCamera = Camera.open();
				} catch (Exception ex) {
					ex.printStackTrace();
					Toast.makeText(
							getContext(),
							getContext().getString(
									R.string.error_camera_reboot),
							Toast.LENGTH_LONG).show();

					return false;
				}
			}
	
			setParams(0);
	
			// setParams releases the camera when its preview cannot be shown.
			mCanCapture = mCamera != null;
		}catch (Exception e) {
		    // Any failure is rethrown as a bare Exception carrying no message or cause.
		    throw new Exception();
		}
		return mCanCapture;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public boolean openCamera(int cameraId) {
		mRequestedOrientation = mActivity.getRequestedOrientation();
		releaseCamera();

		if (mCamera == null) {
			// Set before the range check, so a rejected id still stays in mCameraId for later
			// calls.
			mCameraId = cameraId;
			try {
				// Ids run from 0 to the camera count minus one; with two cameras, id 2 is refused
				// with a toast.
				if (cameraId > (Camera.getNumberOfCameras() - 1)) { // for front camera
					Toast.makeText(
							getContext(),
							getContext().getString(
									R.string.not_support_the_device),
							Toast.LENGTH_LONG).show();
					return false;
				}
				// for a mobile which supports front camera.
				mCamera = Camera.open(cameraId);
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(
						getContext(),
						getContext().getString(R.string.error_camera_reboot),
						Toast.LENGTH_LONG).show();
				return false;
			}
		}

		setParams(cameraId);
		// setParams releases the camera when its preview cannot be shown.
		mCanCapture = mCamera != null;
		return mCanCapture;
	}

	@SuppressWarnings("deprecation")
	private void setParams(int cameraId) {
		// Precondition: mCamera is open; the supported picture size list must be non-empty, since
		// its first and last entries are read.
		Parameters parameters = mCamera.getParameters();
		parameters.setPreviewSize(preViewSize.x, preViewSize.y);

		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null
				&& focusModes
						.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		List<Size> pictureSizes = parameters.getSupportedPictureSizes();
		Size optimal_pictureSize = null;
		// Picture must hold at least twice the preview's pixels: 640 by 480 gives 307200, so
		// 614400 is required.
		int requiredPixelSize = preViewSize.x * preViewSize.y * 2;
		// Devices list sizes in either order; comparing first and last areas decides which end to
		// start scanning from, so the smallest size that qualifies is chosen either way.
		boolean supportAscendingResolution = pictureSizes.get(0).width * pictureSizes.get(0).height <= pictureSizes.get(pictureSizes.size()-1).width *pictureSizes.get(pictureSizes.size()-1).height;
		
		if(supportAscendingResolution) {
			for(Size size : pictureSizes) {
				// With sizes 320x240, 640x480 and 1024x768, the first two fall short of 614400 and
				// 1024x768 (786432) is picked.
				if (size.width * size.height >= requiredPixelSize) {
					optimal_pictureSize = size;
					break;
				}
			}
		}
		else {
			for(int kk=pictureSizes.size()-1; kk >=0; kk--) {
				if (pictureSizes.get(kk).width * pictureSizes.get(kk).height >= requiredPixelSize) {
					optimal_pictureSize = pictureSizes.get(kk);
					break;
				}
			}
		}

		// If no size is large enough, the device's default picture size is kept.
		if (optimal_pictureSize != null)
			parameters.setPictureSize(optimal_pictureSize.width,
					optimal_pictureSize.height);
		
		mCamera.setDisplayOrientation(CameraDataView.getDisplayRotationDegree(getContext(), mCameraId));
		
		mCamera.setParameters(parameters);

		// Read back because the device may not honour the requested preview size exactly.
		mPreviewSize = mCamera.getParameters().getPreviewSize();

		mData = new CameraData(cameraId);
		mDataOld = new CameraData(cameraId);

		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();

		} catch (IOException e) {
			mCamera.stopPreview();
			mCamera.release();
			Log.i("ROBOTIS", "release camera #1");
			mCamera = null;
		}
	}

	public void releaseCamera() {
		// Ends any recording first, so the recorder lets go of the camera before it is released;
		// stopRecord needs mActivity to restore orientation.
		if (mActivity != null)
			stopRecord(true);

		if (mCamera != null) {
			try {
				// The preview callback is removed before stopping so no frame reaches the handler
				// from a released camera.
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mCamera.release();
				Log.i("ROBOTIS", "release camera #2");
			} catch (Exception exception) {
			} finally {
				mCamera = null;
			}
		}
	}
/**********************************************
* Holder call back
* ********************************************/	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If opening fails, mCamera stays null, the next call throws and the catch leaves the
			// camera closed.
			if (mCamera == null)
				openCamera(mCameraId);

			// Reattaches the new surface when the camera was already open, since the previous
			// surface was destroyed.
			mCamera.setPreviewDisplay(mHolder);

			mCamera.setPreviewCallback(previewCallback);
		} catch (Exception e) {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				Log.i("ROBOTIS", "release camera #3");
			}
			mCamera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		mHandlerFlag = true;
		
		if( mColorIndex == ControlTable.COLORS.RGB.index ||
				mColorIndex == ControlTable.COLORS.BLACK.index ||
				mColorIndex == ControlTable.COLORS.RED.index || 
				mColorIndex == ControlTable.COLORS.GREEN.index ||				
				mColorIndex == ControlTable.COLORS.BLUE.index) {
			
			// The previous frame's bitmap moves into mDataOld before the new one is decoded,
			// keeping the last two frames.
			mDataOld.setBitmap(mData.getBitmap());
			mData.setBitmap(mYuvData, mPreviewSize.width, mPreviewSize.height, mColorIndex);
			if(mRunAsThread) {
				// In thread mode each decoded frame starts a new low-priority thread running
				// CameraDataView.mRunnable.
				Thread th = new Thread(CameraDataView.mRunnable);
				th.setPriority(Thread.MIN_PRIORITY);
				th.start();
			}
			mHandlerFlag = false;
			return true;
		}
		
		mHandlerFlag = false;
		return false;
	}

/**********************************************
* Camera feature
* ********************************************/	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void setZoom(int zoom) {
		if (mCamera != null) {
			Parameters params = mCamera.getParameters();
			if (params.isZoomSupported()) {
				// Requests above the device maximum are clamped, so a zoom of 99 with a maximum of
				// 30 sets 30.
				if (zoom > params.getMaxZoom())
					zoom = params.getMaxZoom();
				
				params.setZoom(zoom);
				mCamera.setParameters(params);
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public int getMaxZoom() {
		if (mCamera != null) {
			Parameters params = mCamera.getParameters();
			if (params.isZoomSupported()) {
				return params.getMaxZoom();
			}
		}

		return 0;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public int getZoom() {
		if (mCamera != null) {
			Parameters params = mCamera.getParameters();
			if (params.isZoomSupported()) {
				return params.getZoom();
			}
		}

		return 0;
	}

	public boolean record(boolean record) {
		if (record)
			return startRecord();
		
		// A stop through record is not a release, so a recording no longer than mTimeInterval
		// keeps running and false is returned.
		return stopRecord(false);
	}

	public synchronized boolean capture(boolean debugMode) {  // visible captured image
		boolean resultCapture = false;
		
		mDebugMode = debugMode;
		long curTime = Calendar.getInstance().getTimeInMillis();
		// mCaptureTime is set only when the previous save finishes: save ending at t + 300 ms lets
		// the next capture start after t + 1300 ms.
		if ((curTime - mCaptureTime) > mTimeInterval) {
			if (mCanCapture) {
				mCanCapture = false;
				// Frames are not decoded while the picture is taken; onPictureTaken restores the
				// callback.
				mCamera.setPreviewCallback(null);
				mCamera.takePicture(null, null, this);
				resultCapture = true;
			}
		}
		
		return resultCapture;
	}
	public synchronized boolean capture(boolean debugMode, boolean temporal) {
		// The flag stays set, so later calls to capture(debugMode) keep saving to the same folder
		// until changed.
		mTempImage = temporal;
		
		return capture(debugMode);
	}

	public synchronized boolean capture(boolean debugMode, Smart smart) {
		// Kept after the call, so this Smart is reset after every later save as well.
		mSmart = smart;
		
		return capture(debugMode);
	}

	private boolean startRecord() {
		try {
			if (mCamera != null) {
				if( mRecordStopTime >= 0 ) {
					Parameters params = mCamera.getParameters();
					
					Calendar cal = Calendar.getInstance();
					SimpleDateFormat sdFormat = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					
					String fileName = ((ApplicationROBOTIS) getContext()
							.getApplicationContext()).RECORDED
							+ "/"
							+ sdFormat.format(cal.getTime())
							+ ".3gp";
					mCamera.setParameters(params);

					// The camera must be stopped and unlocked before MediaRecorder can use it;
					// stopRecord or the catch below reconnects it.
					mCamera.stopPreview();
					mCamera.unlock();
					mMediaRecorder = new MediaRecorder();
					mMediaRecorder.setCamera(mCamera);

					// set audio source
					mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
					// set video source
					mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
					mMediaRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_LOW));
					mMediaRecorder.setVideoSize(preViewSize.x,preViewSize.y);
					if (getCameraInfoFacing(mCameraId) == Camera.CameraInfo.CAMERA_FACING_FRONT &&
							getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						// A front camera in portrait is mirrored, so the hint is the opposite
						// turn: a display rotation of 90 gives 270.
						mMediaRecorder.setOrientationHint((360 - CameraDataView.getDisplayRotationDegree(getContext(), mCameraId)) % 360);
					}
					else {
						mMediaRecorder.setOrientationHint(CameraDataView.getDisplayRotationDegree(getContext(), mCameraId));
					}
					mMediaRecorder.setOutputFile(fileName);
					mMediaRecorder.setPreviewDisplay(mHolder.getSurface());

					mMediaRecorder.prepare();
					mMediaRecorder.start();
					mRequestedOrientation = mActivity.getRequestedOrientation();
					// Locks the activity to its current orientation so rotating the device does
					// not restart it mid-recording.
					switch (getResources().getConfiguration().orientation) {
					case Configuration.ORIENTATION_LANDSCAPE: // 2
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) { // old version
							mActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else {
							int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
							// In landscape, rotation 0 or 90 keeps normal landscape and any other
							// rotation uses reverse landscape.
							if (rotation == Surface.ROTATION_0
									|| rotation == Surface.ROTATION_90)
								mActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							else
								mActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						}
						break;
					case Configuration.ORIENTATION_PORTRAIT: // 1
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) { // old version
							mActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						} else {
							int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
							// In portrait, rotation 90 or 180 maps to reverse portrait and any
							// other rotation to normal portrait.
							if (rotation == Surface.ROTATION_90
									|| rotation == Surface.ROTATION_180)
								mActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
							else
								mActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
						break;
					}
	
					mRecordStartTime = Calendar.getInstance().getTimeInMillis();
					// Marks the recording as running; stopRecord sets a positive stop time again
					// when it ends.
					mRecordStopTime = -1;
	
					File captured = new File(fileName);
					ContentValues values = new ContentValues(3);
			        values.put(Images.Media.TITLE, captured.getName());
			        values.put(Images.Media.MIME_TYPE, "video/3gp");
			        values.put(Images.Media.DATA, fileName);
					
					// Registers the clip with the video media store under its file name, title and
					// type.
					getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,values);
					
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// A recorder that failed before recording began is released and the camera taken back.
			if (mMediaRecorder != null && mRecordStopTime >= 0) {
				mMediaRecorder.release();
				mMediaRecorder = null;
				try {
					mCamera.reconnect();
					mCamera.setPreviewCallback(previewCallback);
					mCamera.startPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	private boolean stopRecord(boolean release) {
		// Runs on every call, so the orientation is restored even when no recording is stopped.
		mActivity.setRequestedOrientation(mRequestedOrientation);
		
		// mRecordStartTime is positive only while recording: it starts at 0 and is set to -1 after
		// a stop.
		if (mCamera != null && mRecordStartTime > 0) {
			long time = Calendar.getInstance().getTimeInMillis();
			// A recording shorter than mTimeInterval is not stopped and false is returned, leaving
			// it running, unless the camera is being released.
			if (release || (time - mRecordStartTime) > mTimeInterval) {
				try {
					try {
						mMediaRecorder.stop();
					} catch (RuntimeException e) {
						// A recording too short to hold data throws here; its recorder is freed all
						// the same.
						e.printStackTrace();
					}
					mMediaRecorder.reset();
					mMediaRecorder.release();
					mMediaRecorder = null;

					// Reclaims the camera the recorder held, then restores frame decoding and the
					// preview.
					mCamera.reconnect();
					mCamera.setPreviewCallback(previewCallback);
					mCamera.startPreview();

					mRecordStopTime = Calendar.getInstance().getTimeInMillis();
					mRecordStartTime = -1;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// True is returned once the recording is ended and its recorder freed, even if stopping
				// threw.
				return true;
			}
		}

		return false;
	}
	
	public void setColorIndex(int index){
		mColorIndex = index;
	}

	public boolean hasFlash() {
		boolean res = false;
		try {
			// A null camera or a null list of flash modes throws here and is reported as no flash.
			Parameters cameraParameters = mCamera.getParameters();
	
			List<String> supportedFlashModes = cameraParameters
					.getSupportedFlashModes();
	
			res = supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	public void setFlash(boolean on) {
		// Acts only when mCameraId equals the back-facing constant; mCamera must be open.
		if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
			Parameters params = mCamera.getParameters();

			if (on)
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			else
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

			mCamera.setParameters(params);
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// A new save starts only when none is running; a picture arriving while one runs is not
		// saved.
		if (mPictureTaken == null || mPictureTaken.getStatus() == AsyncTask.Status.FINISHED) {
			mPictureTaken = new ProcessTakePicture();
			mPictureTaken.execute(data);
		}
		
		// takePicture stops the preview, and capture removed the frame callback, so both are
		// restored here.
		mCamera.setPreviewCallback(previewCallback);
		mCamera.startPreview();
	}

	/**
	 * Runs the decode, rotation, file write and media store entry off the UI thread; file is null
	 * when saving failed.
	 */
	private class ProcessTakePicture extends AsyncTask<byte[], Void, Void> {
		File file = null;

		@Override
		protected Void doInBackground(byte[]... data) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data[0], 0,
					data[0].length);

			// apply camera image flip
			Matrix matrix = new Matrix();
			// Back camera images are only rotated to the display rotation; front images are first
			// mirrored horizontally, then rotated.
			if (getCameraInfoFacing(mCameraId) == Camera.CameraInfo.CAMERA_FACING_BACK)
				matrix.postRotate(CameraDataView.getDisplayRotationDegree(getContext(), mCameraId));
			else {
				matrix.preScale(-1, 1);
				matrix.postRotate(CameraDataView.getDisplayRotationDegree(getContext(), mCameraId));
			}

			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);

			Calendar cal = Calendar.getInstance();
			// Names are in whole seconds, so two pictures saved within one second would share a
			// path.
			SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			// Temporary pictures go to the IMAGE folder and stay out of the media store; others go
			// to CAPTURED and are registered.
			if (mTempImage) {
				mSavedfilePath = ((ApplicationROBOTIS) getContext()
						.getApplicationContext()).IMAGE
						+ "/"
						+ sdFormat.format(cal.getTime()) + ".jpg";
			} else {
				mSavedfilePath = ((ApplicationROBOTIS) getContext()
						.getApplicationContext()).CAPTURED
						+ "/"
						+ sdFormat.format(cal.getTime()) + ".jpg";
			}

			try {
				file = new File(mSavedfilePath);
				try (FileOutputStream stream = new FileOutputStream(file)) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				}

				if (!mTempImage) {
					ContentValues values = new ContentValues(4);
			        values.put(Images.Media.TITLE, file.getName());
			        values.put(Images.Media.DISPLAY_NAME, file.getName());
			        values.put(Images.Media.MIME_TYPE, "image/jpeg");
			        values.put(MediaStore.MediaColumns.DATA, mSavedfilePath);
			        
			        // The media store of newer systems refuses the DATA column; the picture is saved all
			        // the same, so the refusal must not be taken for a failed save.
			        try {
			        	getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			        } catch (Exception e) {
			        	e.printStackTrace();
			        }
				}
			} catch (Exception e) {
				e.printStackTrace();
				file = null;
			}

			bitmap.recycle();
			// Set even when saving failed, so capturing can resume.
			mCanCapture = true;

			if (mSmart != null)
				mSmart.resetValue(ControlTable.CT_CAMERA_CAPTURE);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (mDebugMode && file != null)
					Toast.makeText(
							getContext(),
							String.format(
									getContext().getString(
											R.string.camera_captured),
									file.getName()), Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Runs on the UI thread after the save, so the capture interval counts from the end of
			// saving.
			mCaptureTime = Calendar.getInstance().getTimeInMillis();
			super.onPostExecute(result);
		}
	}   
	
	public static int getCameraInfoFacing(int cameraId)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Returns CAMERA_FACING_BACK or CAMERA_FACING_FRONT for the given camera id.
        return info.facing;
	}   
}
