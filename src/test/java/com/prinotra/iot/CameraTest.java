/*
 * Exercises the camera function screens under Robolectric with synthetic input. Each test opens a
 * screen and hands its camera NV21 preview frames built by frame() through the shadow camera's
 * preview callback. It then draws the CameraDataView into a bitmap and checks the static detection
 * fields and chosen pixels. Two custom shadows take over from the platform: one turns takePicture
 * into a real JPEG, and one makes the face detector report the bounding box of every pixel unlike
 * the picture's corner. Before each test, camera infos for ids 0 and 1 are registered, so
 * switching cameras has a second id to open.
 */
package com.prinotra.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.FaceDetector;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.prinotra.iot.db.ControlTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { CameraTest.ShadowJpegCamera.class, CameraTest.ShadowFaceFinder.class })
public class CameraTest extends AppTest {
	// Frame size shared by frame() and the JPEG shadow; an NV21 frame of this size is 640*480*3/2
	// = 460800 bytes.
	static final int W = 640, H = 480;

	/** The phone's two cameras, back (0) and front (1), both at orientation 0. */
	@Before
	public void setUpCameras() {
		// The loop index is both the camera id and its facing value, so id 0 gets facing 0
		// (CAMERA_FACING_BACK) and id 1 gets facing 1 (CAMERA_FACING_FRONT).
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
	}

	@Test
	public void aFaceIsBoxedWithItsAreaAndTheForegroundPictureGoesOnIt() throws Exception {
		Activity screen = openFunction(R.string.face_detect).get();
		find(screen.findViewById(R.id.root), Button.class).performClick();
		// The patch covers x[400,480) y[240,340) of the 640x480 frame, which is half size in the
		// picture the comment below describes.
		feed(screen, frame(Color.WHITE, 0xffe0b090, 400, 240, 480, 340));
		Bitmap shown = draw(screen);

		// the face is x[200,240) y[120,170) of the 320x240 picture, 40 wide, drawn on the 320x470 display
		int x = 220, y = Math.round(145 * 470 / 240f);
		assertEquals(19, CameraDataView.mDetectedArea);
		// 40*470/240/2 = 39.17 rounds to 39, so the pixel tested is at y = 284 - 39 = 245, half a
		// scaled face height above the centre, where the red box edge is expected.
		assertEquals(Color.RED, shown.getPixel(x, y - Math.round(40 * 470 / 240f / 2)));
		// Fifteen pixels above the face centre the drawable's own centre pixel (64,64) must show,
		// meaning the foreground picture was drawn over the face.
		assertEquals(BitmapFactory.decodeResource(app.getResources(), R.drawable.face).getPixel(64, 64), shown.getPixel(x, y - 15));
	}

	@Test
	public void theColourInTheCentreCellIsNamedAndBoxed() throws Exception {
		Activity screen = openFunction(R.string.color_detect).get();
		// a frame whose picture cannot be made is skipped, and the next one is still handled
		feed(screen, frame(Color.WHITE, Color.RED, 220, 140, 420, 340));
		// Recycles the picture made from the first frame, so the draw that follows meets a
		// recycled bitmap and must cope without throwing.
		CameraView.mData.getBitmap().recycle();
		draw(screen);
		feed(screen, frame(Color.WHITE, Color.RED, 220, 140, 420, 340));
		Bitmap shown = draw(screen);

		assertEquals(ControlTable.COLORS.RED.index, CameraDataView.mDetectedColorIndex);
		// The sample point at two fifths of the width and half the height is expected to lie on
		// the red box drawn around the centre cell.
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() * 2 / 5, shown.getHeight() / 2));
	}

	@Test
	public void theCellWhereThePictureChangesIsMarkedWithItsNumber() throws Exception {
		Activity screen = openFunction(R.string.movement_detect).get();
		// An all-gray frame first, so the next frame has an earlier one to be compared against.
		feed(screen, frame(Color.GRAY, Color.GRAY, 0, 0, 0, 0));
		// The white patch x[384,512) y[96,192) fills exactly one 128x96 cell of a five by five
		// grid over 640x480: column 3, row 1 counted from 0, numbered row by row from 1 as 1*5 + 3
		// + 1 = 9.
		feed(screen, frame(Color.GRAY, Color.WHITE, 384, 96, 512, 192));
		Bitmap shown = draw(screen);

		assertEquals(9, CameraDataView.mDetectedArea);
		// width/5*3 is the left edge of column 3 and height*3/10 the middle of row 1, a point on
		// that cell's outline.
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 5 * 3, shown.getHeight() * 3 / 10));
	}

	@Test
	public void movementIsFoundWhenTheDetectorRunsOftenerThanTheOldFrameIsTaken() throws Exception {
		Activity screen = openFunction(R.string.movement_detect).get();
		byte[] moved = frame(Color.GRAY, Color.WHITE, 384, 96, 512, 192);
		CameraDataView.init(app);
		// mDetectedArea is static and may hold a value from an earlier test, so it is cleared here
		// for the polling loop below to wait on a fresh result.
		CameraDataView.mDetectedArea = 0;
		// the detector run every 50 ms, first while no old frame is there
		feed(screen, frame(Color.GRAY, Color.GRAY, 0, 0, 0, 0));
		// This first run happens while only one frame has been fed.
		CameraDataView.mRunnable.run();
		feed(screen, moved);
		// Polls at most 20 times, 50 ms apart (about one second), and stops as soon as a cell
		// number appears.
		for (int i = 0; i < 20 && CameraDataView.mDetectedArea == 0; i++) {
			Thread.sleep(50);
			CameraDataView.mRunnable.run();
		}
		assertEquals(9, CameraDataView.mDetectedArea);
	}

	@Test
	public void aLineOfTheChosenColourIsFoundAndItsAreaShown() throws Exception {
		VisionLineFollowertActivity screen = (VisionLineFollowertActivity) openFunction(R.string.line_detect).get();
		screen.mBlue.performClick();
		// A full-height blue stripe x[300,330), wholly inside the middle fifth of the width (256
		// to 384).
		feed(screen, frame(Color.WHITE, Color.BLUE, 300, 0, 330, H));
		draw(screen);

		assertEquals(3, CameraDataView.mDetectedArea);
	}

	@Test
	public void captureSavesAJpegInTheCapturedFolderAndSaysSo() throws Exception {
		Activity screen = openFunction(R.string.camera_capture).get();
		find(screen.findViewById(R.id.root), Button.class).performClick();
		idle();

		// Exactly one file is expected, so the CAPTURED folder must hold nothing else when the
		// test starts.
		File[] saved = new File(app.CAPTURED).listFiles();
		assertEquals(1, saved.length);
		assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
		assertEquals(app.getString(R.string.camera_captured, saved[0].getName()), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void captureForAMediaListReturnsThePicturesPath() throws Exception {
		Activity list = openFunction(R.string.background_image).get();
		// what the list's "camera" item does
		ReflectionHelpers.callInstanceMethod(list, "doTakePhotoAction");
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		Activity screen = Robolectric.buildActivity(CameraCaptureActivity.class, request).setup().get();
		find(screen.findViewById(R.id.root), Button.class).performClick();
		// Waits up to 50 * 100 ms = 5 s for the capture screen to finish with its result.
		for (int i = 0; i < 50 && !screen.isFinishing(); i++) {
			Thread.sleep(100);
		}

		String path = shadowOf(screen).getResultIntent().getStringExtra("savedFilePath");
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(app.IMAGE, new File(path).getParent());
		assertNotNull(BitmapFactory.decodeFile(path));
	}

	@Test
	public void startRecordsIntoTheRecordedFolderAndStopEndsIt() throws Exception {
		// Registers a low-quality profile for camera 0; without one the recorder cannot be set up,
		// which is what the next test relies on.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_LOW,
				MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.VideoEncoder.H263, 192000, 15, 176, 144, MediaRecorder.AudioEncoder.AMR_NB, 12200, 8000, 1));
		ActivityController<Activity> controller = openFunction(R.string.camera_record);
		Activity screen = controller.get();
		CameraView camera = find(screen.findViewById(R.id.root), CameraView.class);
		Button button = find(screen.findViewById(R.id.root), Button.class);
		button.performClick();
		ShadowMediaRecorder recorder = Shadow.extract(camera.mMediaRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(app.RECORDED, new File(recorder.getOutputPath()).getParent());

		// Keeps the recording running just over a second before the stop click.
		Thread.sleep(1100);
		button.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		// After the stop, the preview must be running again on the same camera.
		assertTrue(((ShadowCamera) Shadow.extract(camera.mCamera)).isPreviewing());

		// leaving the screen right after a start ends that recording too, and a new one can start
		button.performClick();
		// Extracted again because a new recording has its own MediaRecorder object, and the
		// earlier shadow would describe the released one.
		recorder = Shadow.extract(camera.mMediaRecorder);
		controller.pause();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		controller.resume();
		// After resume, record(true) must start a fresh recording on a new recorder.
		camera.record(true);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, ((ShadowMediaRecorder) Shadow.extract(camera.mMediaRecorder)).getState());
	}

	@Test
	public void aRecordingThatCannotBeSetUpGivesTheCameraBack() throws Exception {
		// no camcorder profile: the recorder cannot be set up
		Activity screen = openFunction(R.string.camera_record).get();
		CameraView camera = find(screen.findViewById(R.id.root), CameraView.class);
		// record(true) returns false when setting up the recorder fails.
		assertFalse(camera.record(true));

		ShadowCamera shadow = Shadow.extract(camera.mCamera);
		assertTrue(shadow.isLocked());
		assertTrue(shadow.isPreviewing());
		// No recorder must be left behind after the failed setup.
		assertEquals(null, camera.mMediaRecorder);
	}

	@Test
	public void zoomAndCameraSwitchWorkOnEachCameraScreen() throws Exception {
		// Camera 0's parameters get a zoom range of 0..30; camera 1 is left without zoom support,
		// which the final check in the loop relies on.
		Camera.Parameters zoomable = Camera.open(0).getParameters();
		zoomable.set("zoom-supported", "true");
		zoomable.set("max-zoom", "30");
		// Repeats the same checks on each of the six camera screens.
		for (int function : new int[] { R.string.face_detect, R.string.color_detect, R.string.movement_detect, R.string.line_detect, R.string.camera_capture, R.string.camera_record }) {
			ActivityController<Activity> screen = openFunction(function);
			View root = screen.get().findViewById(R.id.root);
			CameraView camera = find(root, CameraView.class);
			// 12 lies within the back camera's 0..30 zoom range.
			find(root, SeekBar.class).setProgress(12);
			assertEquals(12, camera.getZoom());

			// The ImageView is the switch to the other camera.
			find(root, ImageView.class).performClick();
			assertEquals(1, ShadowCamera.getLastOpenedCameraId());
			assertEquals(1, camera.mCameraId);

			// turned: the front camera comes back with its own zoom range, which has none
			root = screen.recreate().get().findViewById(R.id.root);
			assertEquals(1, find(root, CameraView.class).mCameraId);
			assertEquals(0, find(root, SeekBar.class).getMax());
		}
	}

	/** Hands the screen's camera one preview frame, as the phone does. */
	static void feed(Activity screen, byte[] nv21) {
		CameraView camera = find(screen.findViewById(R.id.root), CameraView.class);
		((ShadowCamera) Shadow.extract(camera.mCamera)).invokePreviewCallback(nv21);
		idle();
	}

	/** Draws the screen's CameraDataView, as the phone does after each frame. */
	static Bitmap draw(Activity screen) {
		CameraDataView view = find(screen.findViewById(R.id.root), CameraDataView.class);
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		return shown;
	}

	/** A preview frame in NV21 (BT.601): a background with a patch [left,right) x [top,bottom) of another colour. */
	static byte[] frame(int background, int color, int left, int top, int right, int bottom) {
		byte[] nv21 = new byte[W * H * 3 / 2];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int c = x >= left && x < right && y >= top && y < bottom ? color : background;
				int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				// Clearing the low bit of x points both pixels of a pair at one chroma pair; for
				// example x=5, y=3 gives 307200 + 1*640 + 4 = 307844.
				int uv = W * H + y / 2 * W + (x & ~1);
				// BT.601 luma in integer form: white (255,255,255) gives (220*255 + 128) >> 8 =
				// 219, plus 16 = 235.
				nv21[y * W + x] = (byte) (16 + ((66 * r + 129 * g + 25 * b + 128) >> 8));
				// NV21 stores V before U in each pair; for a gray pixel the coefficients cancel
				// (112 - 94 - 18 = 0), leaving 128.
				nv21[uv] = (byte) (128 + ((112 * r - 94 * g - 18 * b + 128) >> 8));
				nv21[uv + 1] = (byte) (128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8));
			}
		}
		return nv21;
	}

	/** The camera takes a real JPEG picture. */
	@Implements(Camera.class)
	public static class ShadowJpegCamera extends ShadowCamera {
		/**
		 * The real Camera object is what the picture callback receives as its camera argument.
		 */
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream picture = new ByteArrayOutputStream();
			Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, picture);
			jpeg.onPictureTaken(picture.toByteArray(), camera);
		}
	}

	/** The phone's face detector: finds the one face the test drew, the patch unlike the picture's corner. */
	@Implements(FaceDetector.class)
	public static class ShadowFaceFinder {
		/**
		 * Bounding box of the latest detection, right and bottom exclusive; fft_get_face reads
		 * what fft_detect left, so it must run after it.
		 */
		int left, top, right, bottom;

		@Implementation
		protected int fft_detect(Bitmap bitmap) {
			// Starts from an empty box; if no pixel differs from the corner, right stays -1 and no
			// face is reported.
			left = top = Integer.MAX_VALUE;
			right = bottom = -1;
			for (int y = 0; y < bitmap.getHeight(); y++) {
				for (int x = 0; x < bitmap.getWidth(); x++) {
					// Each pixel is compared with the corner pixel, so a patch that covers (0,0)
					// would make the background count as the face.
					if (bitmap.getPixel(x, y) != bitmap.getPixel(0, 0)) {
						left = Math.min(left, x);
						top = Math.min(top, y);
						right = Math.max(right, x + 1);
						bottom = Math.max(bottom, y + 1);
					}
				}
			}
			return right < 0 ? 0 : 1;
		}

		@Implementation
		protected void fft_get_face(FaceDetector.Face face, int i) {
			// Ignores the index i and reports the box's midpoint; eye distance is the width over
			// 2.5, so a 40-pixel face gives 16.
			ReflectionHelpers.setField(face, "mMidPointX", (left + right) / 2f);
			ReflectionHelpers.setField(face, "mMidPointY", (top + bottom) / 2f);
			ReflectionHelpers.setField(face, "mEyesDist", (right - left) / 2.5f);
			ReflectionHelpers.setField(face, "mConfidence", 1f);
		}
	}
}
