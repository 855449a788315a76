/*
 * Turns the latest camera frame into grid-based detection results: a face position, the dominant
 * colour in the centre cell, the cell with the most motion, or a dark line near the top of the
 * frame. The frame is read from CameraView.mData and mDataOld and rotated (and mirrored for a
 * front camera) by createBitmap. The result goes into static fields such as mDetectedArea,
 * mDetectedColorIndex and mObjMidPoint. The work runs either off-screen through mRunnable, which
 * needs the static init(Context) first, or in onDraw, which also draws debug overlays and calls
 * invalidate to keep redrawing. mProcessFlag keeps a new pass from starting while one is running.
 */
package com.prinotra.iot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.prinotra.iot.db.ControlTable;

import java.util.Calendar;

public class CameraDataView extends View {
	
	/**
	 * When false, the debug-view methods skip their overlay drawing; only the four-argument
	 * constructor can change it.
	 */
	private boolean mDebugMode = true;
	/**
	 * Set only by the static init(Context); mRunnable returns at once while it is null.
	 */
	private static Context mContext;
	private Paint mPnt;
	private static int mMaxFaces = 1;
	private static FaceDetector.Face[] mDetectedFace;
	private static FaceDetector.Face mTempFace;
	private static FaceDetector myFaceDetector;
	private static int mNumberOfObj;
	public static PointF mObjMidPoint;
	public static float mEyesDistance;
	private static float mFaceWidth;
	private static float mFaceHeight;
	private static CameraData mData, mDataOld;
	private static int mWidth, mHeight;
	/**
	 * Detected grid cell, numbered from 1 in row-major order across a GRID_SIZE by GRID_SIZE grid;
	 * 0 means nothing was detected.
	 */
	public static int mDetectedArea = 0;
	/**
	 * Written by runFunctionColorDetect and read by the colour debug view to choose the label and
	 * frame colour.
	 */
	public static int mDetectedColorIndex = ControlTable.COLORS.UNKNOWN.index;
	private static Bitmap mBitmap = null;
	private static Bitmap mBitmapOld = null;
	/**
	 * Time in milliseconds when mBitmapOld was last rebuilt; movement detection refreshes the
	 * older frame at most once every 200 ms.
	 */
	private static long mDataOldUpdatedTime = 0;
	
	public static int FUNCTION_NULL = 0;
	public static int FUNCTION_FACE_DETECT = 1;
	public static int FUNCTION_COLOR_DETECT = 2;
	public static int FUNCTION_MOVEMENT_DETECT = 3;
	public static int FUNCTION_LINE_DETECT = 4;
	public static int FUNCTION_LANE_DETECT = 5;
	/**
	 * Selects which detection mRunnable and onDraw run; a value with no matching branch runs
	 * nothing.
	 */
	public static int mFunction = FUNCTION_NULL;
	
	/**
	 * Busy flag shared by mRunnable and onDraw; each sets it before building bitmaps and clears it
	 * afterwards, so a frame is skipped while another pass is running.
	 */
	public static boolean mProcessFlag = false;
	public static boolean mAutoDisplayFg = false;

	// Runs the selected detection on the latest camera frame without drawing anything
	public static Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if (mContext == null) return;
			
			// The flag is checked again after the frame references are read, so a pass that
			// started in the meantime is not joined.
			if (!mProcessFlag) {
				mData = CameraView.mData;
				mDataOld = CameraView.mDataOld;
				
				if (mData != null && !mProcessFlag) {
					mProcessFlag = true;
					
					mBitmap = createBitmap(mContext, mData);
					if (mFunction == FUNCTION_MOVEMENT_DETECT) {
						// mBitmapOld is rebuilt only when 200 ms or more have passed, so
						// consecutive calls compare the new frame against the same older bitmap
						// until then.
						if ((Calendar.getInstance().getTimeInMillis() - mDataOldUpdatedTime) >= 200) {
							mBitmapOld = createBitmap(mContext, mDataOld);
							mDataOldUpdatedTime = Calendar.getInstance().getTimeInMillis();
						}
					}
					
					if (mBitmap != null) {
						if (mFunction == FUNCTION_FACE_DETECT) {
							runFunctionFaceDetect(mBitmap);
						} else if (mFunction == FUNCTION_COLOR_DETECT) {
							runFunctionColorDetect(mBitmap);
						} else if (mFunction == FUNCTION_MOVEMENT_DETECT) {
							runFunctionMovementDetect(mBitmap, mBitmapOld);
						} else if (mFunction == FUNCTION_LINE_DETECT) {
							runFunctionLineDetect(mBitmap);
						}
					}
					
					mProcessFlag = false;
				}
			}
		}
	};

	public CameraDataView(Context context) {
		super(context);
		init();
	}

	public CameraDataView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CameraDataView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public CameraDataView(Context context, boolean debugMode) {
		super(context);
		this.mDebugMode = debugMode;
		init();
	}

	/**
	 * Sets up the paint used by every debug overlay and resets the shared face array and midpoint;
	 * mWidth and mHeight come from the default display, not from this view's size.
	 */
	private void init() {
		mPnt = new Paint();
		mPnt.setColor(Color.RED);
		mPnt.setTextSize(30);
		mPnt.setStyle(Paint.Style.STROKE);
		mPnt.setStrokeWidth(3);
		mPnt.setAntiAlias(true);
		
		mDetectedFace = new FaceDetector.Face[mMaxFaces];
		mObjMidPoint = new PointF();
		mObjMidPoint.set(-1, -1);
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	    mWidth = wm.getDefaultDisplay().getWidth();
	    mHeight = wm.getDefaultDisplay().getHeight();
	}
	
	/**
	 * Stores the context that mRunnable needs and resets the same shared state as the instance
	 * init, without creating the paint.
	 */
	public static void init(Context context) {
		mContext = context;
		
		mDetectedFace = new FaceDetector.Face[mMaxFaces];
		mObjMidPoint = new PointF();
		mObjMidPoint.set(-1, -1);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    mWidth = wm.getDefaultDisplay().getWidth();
	    mHeight = wm.getDefaultDisplay().getHeight();
	}
	
	public static void setFunction(int value) {
		mFunction = value;
	}
	
	public static void autoDisplayFg(boolean value) {
		mAutoDisplayFg = value;
	}
	
	/**
	 * Processes a frame only when CameraView has marked it renewed and no other pass is busy; the
	 * invalidate at the end always requests another draw, so processing repeats on every frame.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		mData = CameraView.mData;
		mDataOld = CameraView.mDataOld;

		if (mData != null && mData.mRenewFlag == true && !mProcessFlag) {
			
			mProcessFlag = true;
			
			mBitmap = createBitmap(getContext(), mData);
			if (mFunction == FUNCTION_MOVEMENT_DETECT) {
				if ((Calendar.getInstance().getTimeInMillis() - mDataOldUpdatedTime) >= 200) {
					mBitmapOld = createBitmap(getContext(), mDataOld);
					mDataOldUpdatedTime = Calendar.getInstance().getTimeInMillis();
				}
			}
			// A frame whose bitmap could not be built is skipped; the busy flag is cleared and the
			// next draw requested, so later frames are still handled.
			if (mBitmap == null) {
				mProcessFlag = false;
				this.invalidate();
				return;
			}
			
			// Cleared before dispatch, so a detection that finds nothing leaves 0 rather than the
			// previous frame's cell.
			mDetectedArea = 0; 
			
			if (mFunction == FUNCTION_FACE_DETECT) {
				runFunctionFaceDetect(mBitmap);
				runFunctionFaceDetectDebugView(canvas);
			} else if (mFunction == FUNCTION_COLOR_DETECT) {
				runFunctionColorDetect(mBitmap);
				runFunctionColorDetectDebugView(canvas);
			} else if (mFunction == FUNCTION_MOVEMENT_DETECT) {
				runFunctionMovementDetect(mBitmap, mBitmapOld);
				runFunctionMovementDetectDebugView(canvas);
			} else if (mFunction == FUNCTION_LINE_DETECT) {
				runFunctionLineDetect(mBitmap);
				runFunctionLineDetectDebugView(canvas, mBitmap);
			}

			mProcessFlag = false;
		} else {
			super.onDraw(canvas);
		}
		this.invalidate();
	}
	
	/**
	 * Builds a rotated copy of the camera frame for the display orientation; for a front camera
	 * the matrix first flips x with a scale of -1 so the image reads as a mirror. Returns null if
	 * Bitmap.createBitmap throws.
	 */
	public static Bitmap createBitmap(Context context, CameraData data) {
		
		Bitmap cameraBitmap = null;
		
		Matrix matrix = new Matrix();
		
		if (CameraView.getCameraInfoFacing(data.mCameraId) == Camera.CameraInfo.CAMERA_FACING_BACK) {
			matrix.postRotate(CameraDataView.getDisplayRotationDegree(context, data.mCameraId));
			try {
				cameraBitmap = Bitmap.createBitmap(data.getBitmap(), 0, 0, data.getBitmap().getWidth(), data.getBitmap().getHeight(), matrix, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// front cam
			matrix.preScale(-1f, 1f);
			matrix.postRotate(CameraDataView.getDisplayRotationDegree(context, data.mCameraId));
			try {
				cameraBitmap = Bitmap.createBitmap(data.getBitmap(), 0, 0, data.getBitmap().getWidth(), data.getBitmap().getHeight(), matrix, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return cameraBitmap;
	}
	
	/**
	 * Compares the current and older frame in the central half of each grid cell, summing the
	 * absolute red, green and blue differences per pixel (at most 765 each). The cell with the
	 * largest sum becomes mDetectedArea only if that sum exceeds 40000; otherwise it is 0. Returns
	 * without changing anything when the older bitmap is null or pixels can't be read.
	 */
	public static void runFunctionMovementDetect(Bitmap bitmap, Bitmap oldBitmap) {
		
		if (oldBitmap == null) return;
		
		int threshold = 40000;
		int areaWidth = 0;
		int areaHeight = 0;
		Rect detectArea;
		Point[] positions;
		int diff = 0;
		int totalDiff = 0;
		int maxDiff = 0;
		int maxDiffArea = 0;
		int w = bitmap.getWidth();
		
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		int[] pixelsOld = new int[oldBitmap.getWidth() * bitmap.getHeight()];
		
		try{
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			oldBitmap.getPixels(pixelsOld, 0, oldBitmap.getWidth(), 0, 0, oldBitmap.getWidth(), oldBitmap.getHeight());
		}catch (Exception e){
			return;
		}
		
		// Cell centres are kept per index; positions[x].x and positions[y].y are combined, so one
		// array serves both axes. With a 480-pixel width and a grid of 3, areaWidth is 160 and the
		// x centres are 80, 240 and 400.
		positions = new Point[ControlTable.GRID_SIZE];
		areaWidth = bitmap.getWidth() / ControlTable.GRID_SIZE;
		areaHeight = bitmap.getHeight() / ControlTable.GRID_SIZE;
		
		int[] totalDiffArray = new int[ControlTable.GRID_SIZE * ControlTable.GRID_SIZE];
		
		for (int i=0; i<ControlTable.GRID_SIZE; i++) {
			positions[i] = new Point();
			positions[i].x = areaWidth * i + areaWidth / 2;
			positions[i].y = areaHeight * i + areaHeight / 2;
		}
		
		for (int y=0; y<ControlTable.GRID_SIZE; y++) {
			for (int x=0; x<ControlTable.GRID_SIZE; x++) {		
				diff = 0;
				totalDiff = 0;
				// The rectangle spans a quarter cell on each side of the centre, half the cell in
				// each axis; for a 160-pixel cell centred at 80 that is x from 40 up to 120.
				detectArea = new Rect(positions[x].x - areaWidth/2/2, positions[y].y - areaHeight/2/2, positions[x].x + areaWidth/2/2, positions[y].y + areaHeight/2/2);
				for (int j, i = detectArea.top; i < detectArea.bottom; i++) {
					for (j = detectArea.left; j < detectArea.right; j++) {
						try{
							diff = Math.abs(Color.red(pixels[i * w + j]) - Color.red(pixelsOld[i * w + j]))
									+ Math.abs(Color.green(pixels[i * w + j]) - Color.green(pixelsOld[i * w + j]))
									+ Math.abs(Color.blue(pixels[i * w + j]) - Color.blue(pixelsOld[i * w + j]));
							totalDiff = totalDiff + diff;
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}
				totalDiffArray[ControlTable.GRID_SIZE*y + x] = totalDiff;
			}
		}
		// Cells are scanned in order and only a strictly larger sum replaces the maximum, so on a
		// tie the lower-numbered cell wins; i+1 makes the result 1-based.
		for (int i=0; i<totalDiffArray.length; i++) {
			if (maxDiff < totalDiffArray[i]) {
				maxDiff = totalDiffArray[i];
				maxDiffArea = i+1;
			}
		}
		
		if (maxDiff > threshold) {
			mDetectedArea = maxDiffArea;
		} else {
			mDetectedArea = 0;
		}
		
		return;
	}
	
	/**
	 * Draws a thick frame around the detected cell and its number, using this view's size to size
	 * the cells; nothing is drawn when no cell was detected or debug mode is off.
	 */
	private void runFunctionMovementDetectDebugView(Canvas canvas) {
		
		Point point;
		Rect displayArea;
		int areaWidth = 0;
		int areaHeight = 0;
		
		if (!mDebugMode || !(mDetectedArea > 0)) return;
		
		String area = mDetectedArea+"";
		areaWidth = this.getWidth() / ControlTable.GRID_SIZE;
		areaHeight = this.getHeight() / ControlTable.GRID_SIZE;
		point = getCenterPositionFromArea(mDetectedArea, areaWidth, areaHeight);
		displayArea = new Rect(point.x - areaWidth / 2, point.y - areaHeight / 2, point.x + areaWidth / 2, point.y + areaHeight / 2);
		
		int tsizeW = 0;
		int tsizeH = 0;
		Rect tbound = new Rect();
		mPnt.getTextBounds(area, 0, area.length(), tbound);
		tsizeW = Math.abs(tbound.right - tbound.left);
		// Adding bottom and top of the text bounds (top is negative above the baseline) gives the
		// glyph height used to centre the label vertically.
		tsizeH = Math.abs(tbound.bottom + tbound.top);
		
		mPnt.setStrokeWidth(10);
		canvas.drawRect(displayArea, mPnt);
		mPnt.setStrokeWidth(3);
		canvas.drawText(area, point.x - tsizeW/2, point.y + tsizeH/2, mPnt);
		
		return;
	}
	
	/**
	 * Returns GRID_SIZE centres whose x and y both follow from the same index, so element i holds
	 * the centre of column i in x and of row i in y.
	 */
	private Point[] getCenterPositionsByArea(int areaWidth, int areaHeight) {
		
		Point[] positions = new Point[ControlTable.GRID_SIZE];
		
		for (int i=0; i<positions.length; i++) {
			positions[i] = new Point();
			positions[i].x = areaWidth * i + areaWidth / 2;
			positions[i].y = areaHeight * i + areaHeight / 2;
		}
		
		return positions;
	}
	
	/**
	 * Inverse of getAreaFromPoint: area 5 with a grid of 3 gives row (5-1)/3 = 1 and column
	 * (5-1)%3 = 1, the middle cell.
	 */
	private Point getCenterPositionFromArea(int area, int areaWidth, int areaHeight) {
		
		Point[] positions = getCenterPositionsByArea(areaWidth, areaHeight);
		int ry = (area-1) / ControlTable.GRID_SIZE;
		int rx = ((area-1) % ControlTable.GRID_SIZE);
		
		return new Point(positions[rx].x, positions[ry].y);
	}
	
	/**
	 * Classifies pixels in the centre cell as black, red, green or blue using the thresholds in
	 * CameraData. A winner must strictly outnumber all other classes and exceed minCount,
	 * otherwise the result is UNKNOWN, including on ties.
	 */
	public static void runFunctionColorDetect(Bitmap bitmap) {
		
		int w, h;
		Rect detectArea;
		int countR = 0;
		int countG = 0;
		int countB = 0;
		int countBlack = 0;
		int minCount = 0;
		
		w = bitmap.getWidth();
		h = bitmap.getHeight();
		detectArea = new Rect(w/2 - w/ControlTable.GRID_SIZE/2, h/2 - h/ControlTable.GRID_SIZE/2, w/2 + w/ControlTable.GRID_SIZE/2, h/2 + h/ControlTable.GRID_SIZE/2);
		// One third of a cell's pixel count; the sampled rectangle is about one cell in size, so a
		// colour must cover more than about a third of it to be reported.
		minCount = w/ControlTable.GRID_SIZE * (h/ControlTable.GRID_SIZE) / 3;
		
		int colorResult = ControlTable.COLORS.UNKNOWN.index;
		int pixels[] = new int[bitmap.getWidth() * bitmap.getHeight()];
		int r, g, b;
		
		try{
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		}catch (Exception e) {
			return;
		}
		
		for (int j, i = detectArea.top; i < detectArea.bottom; i++) {
			for (j = detectArea.left; j < detectArea.right; j++) {
				r = Color.red(pixels[i * w + j]);
				g = Color.green(pixels[i * w + j]);
				b = Color.blue(pixels[i * w + j]);
				
				// The black test needs every channel below the threshold while each colour test
				// needs its channel above it and strictly above the other two, so a pixel adds to
				// at most one counter.
				if (r < CameraData.sThresholdColor && g < CameraData.sThresholdColor && b < CameraData.sThresholdColor 
						&& Math.abs(r-g) < CameraData.sThresholdDiff && Math.abs(r-b) < CameraData.sThresholdDiff) {
					countBlack++;
				}
				if (g > CameraData.sThresholdColor && g > r && g > b
						&& Math.abs(g-r) > CameraData.sThresholdDiff && Math.abs(g-b) > CameraData.sThresholdDiff ) {
					countG++;
				}
				if (b > CameraData.sThresholdColor && b > g && b > r 
						&& Math.abs(b-r) > CameraData.sThresholdDiff && Math.abs(b-g) > CameraData.sThresholdDiff ) {
					countB++;
				}
				if (r > CameraData.sThresholdColor && r > g && r > b 
						&& Math.abs(r-g) > CameraData.sThresholdDiff && Math.abs(r-b) > CameraData.sThresholdDiff ) {
					countR++;
				}
			}
		}
		
		if (countBlack > countR && countBlack > countG && countBlack > countB && countBlack > minCount) {
			colorResult = ControlTable.COLORS.BLACK.index;
		} else if (countR > countBlack && countR > countG && countR> countB && countR > minCount) {
			colorResult = ControlTable.COLORS.RED.index;
		} else if (countG > countBlack && countG > countR && countG > countB && countG > minCount) {
			colorResult = ControlTable.COLORS.GREEN.index;
		} else if (countB > countBlack && countB > countR && countB > countG && countB > minCount) {
			colorResult = ControlTable.COLORS.BLUE.index;
		} else {
			colorResult = ControlTable.COLORS.UNKNOWN.index;
		}
		
		mDetectedColorIndex = colorResult;
		
		return;
	}
	
	/**
	 * Outlines the centre cell and writes the colour name above it in the detected colour, then
	 * restores the paint to white.
	 */
	private void runFunctionColorDetectDebugView(Canvas canvas) {
		
		Rect displayArea;
		String strColor = null;
		int intColor = ControlTable.COLORS.WHITE.value;
		int tsizeW = 0;
		int tsizeH = 0;
		int w, h;
		
		if (!mDebugMode) return;
		
		w = this.getWidth();
		h = this.getHeight();
		displayArea = new Rect(w/2 - w/ControlTable.GRID_SIZE/2, h/2 - h/ControlTable.GRID_SIZE/2, w/2 + w/ControlTable.GRID_SIZE/2, h/2 + h/ControlTable.GRID_SIZE/2);

		if (mDetectedColorIndex == ControlTable.COLORS.BLACK.index) {
			strColor = this.getContext().getString(R.string.color_black);
			intColor = ControlTable.COLORS.BLACK.value;
		} else if (mDetectedColorIndex == ControlTable.COLORS.RED.index) {
			strColor = this.getContext().getString(R.string.color_red);
			intColor = ControlTable.COLORS.RED.value;
		} else if (mDetectedColorIndex == ControlTable.COLORS.GREEN.index) {
			strColor = this.getContext().getString(R.string.color_green);
			intColor = ControlTable.COLORS.GREEN.value;
		} else if (mDetectedColorIndex == ControlTable.COLORS.BLUE.index) {
			strColor = this.getContext().getString(R.string.color_blue);
			intColor = ControlTable.COLORS.BLUE.value;
		} else {
			strColor = this.getContext().getString(R.string.color_unknow);
			intColor = ControlTable.COLORS.WHITE.value;
		}
		
		Rect tbound = new Rect();
		mPnt.getTextBounds(strColor, 0, strColor.length(), tbound);
		tsizeW = Math.abs(tbound.right - tbound.left);
		tsizeH = Math.abs(tbound.bottom + tbound.top);
		mPnt.setColor(intColor);
		mPnt.setStrokeWidth(10);
		canvas.drawRect(displayArea, mPnt);
		mPnt.setStrokeWidth(3);
		// The label's baseline sits one text height above the top edge of the outlined cell.
		canvas.drawText(strColor, w/2 - tsizeW/2, h/2 - h/ControlTable.GRID_SIZE/2 - tsizeH, mPnt);
		mPnt.setColor(Color.WHITE);
	}
	
	/**
	 * Scans every 50th row in the top fifth of the frame for runs of non-white pixels longer
	 * than minpix, keeping the run chosen by the distance test, then
	 * maps the run's midpoint to screen coordinates and a grid area.
	 */
	public static void runFunctionLineDetect(Bitmap bitmap) {
		
		int w, h;
		int sramp = -1, eramp = -1, tramp = -1;
		int scanline = -1;
		int minpix = 6;
		w = bitmap.getWidth();
		h = bitmap.getHeight() / 5;
		
		int pixVal;
		int lastVal = 0;
		int pixels[] = new int[bitmap.getWidth() * bitmap.getHeight()];
		
		try{
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		}catch (Exception e) {
			return;
		}
		
		// Only rows 0, 50, 100 and so on are scanned, and only while below a fifth of the height;
		// a frame under 250 pixels tall is scanned only on row 0.
		for (int y=0; y<h; y+=50) {
			tramp = -1;
			for(int x=0; x < w; x++) {
				pixVal = pixels[y * w + x] & 0xFFFFFF;
				
				if(pixVal != 0xFFFFFF) {
					if(tramp == -1){
						tramp = x;
					} else {
						lastVal = x ;
						if( (lastVal-tramp) > minpix) {
							// The test compares half the run length with half the scanned height,
							// starting from h/2 when nothing is stored yet. With h = 96, a run 100
							// pixels long scores |50 - 48| = 2 and replaces any stored run scoring
							// more; because the run is re-tested at each pixel, the stored end is
							// the x where the score was lowest.
							if( Math.abs(( (lastVal - tramp) / 2 )-  h / 2) < Math.abs(( (eramp -  sramp) / 2) - h / 2)) {
								eramp = lastVal;
								sramp = tramp;
								scanline = y;
							}
						}
					}
				} else {
					tramp = -1;
				}
			}
		}
		if (sramp>-1 && eramp>-1 && scanline>-1) {
			// Run ends and the row are scaled from bitmap pixels to the display size from init, so
			// the midpoint and grid area are in display coordinates.
			sramp = (int)(sramp*((float)mWidth/(float)(bitmap.getWidth())));
			eramp = (int)(eramp*((float)mWidth/(float)(bitmap.getWidth())));
			scanline = (int)(scanline*((float)mHeight/(float)(bitmap.getHeight())));
			mObjMidPoint.set((sramp+eramp)/2, scanline);

			mDetectedArea = getAreaFromPoint(mObjMidPoint, mWidth, mHeight);
		} else {
			mDetectedArea = 0;
		}
	}
	
	/**
	 * Repeats the line scan of runFunctionLineDetect on the given bitmap, but scales the result to
	 * this view's size and, in debug mode, draws the run, its area number and a semi-transparent
	 * copy of the frame.
	 */
	public void runFunctionLineDetectDebugView(Canvas canvas, Bitmap bitmap) {
		int w, h;
		int sramp = -1, eramp = -1, tramp = -1;
		int scanline = -1;
		int minpix = 6;
		
		w = bitmap.getWidth();
		h = bitmap.getHeight() / 5;
		
		int pixVal;
		int lastVal = 0;
		int pixels[] = new int[bitmap.getWidth() * bitmap.getHeight()];
		
		try{
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		}catch (Exception e) {
			return;
		}
		
		for (int y=0; y<h; y+=50) {
			tramp = -1;
			for(int x=0; x < w; x++) {
				pixVal = pixels[y * w + x] & 0xFFFFFF;
				
				if(pixVal != 0xFFFFFF) {
					if(tramp == -1){
						tramp = x;
					} else {
						lastVal = x ;
						if( (lastVal-tramp) > minpix) {
							if( Math.abs(( (lastVal - tramp) / 2 )-  h / 2) < Math.abs(( (eramp -  sramp) / 2) - h / 2)) {
								eramp = lastVal;
								sramp = tramp;
								scanline = y;
							}
						}
					}
				} else {
					tramp = -1;
				}
			}
		}
		if (sramp>-1 && eramp>-1 && scanline>-1) {
			// The line is drawn before scaling, so it uses bitmap coordinates while the label uses
			// view coordinates.
			if (mDebugMode) {
				mPnt.setAlpha(255);
				mPnt.setStrokeWidth(10);
				canvas.drawLine(sramp, scanline, eramp, scanline, mPnt);
				mPnt.setStrokeWidth(3);
			}
			sramp = (int)(sramp*((float)this.getWidth()/(float)(bitmap.getWidth())));
			eramp = (int)(eramp*((float)this.getWidth()/(float)(bitmap.getWidth())));
			scanline = (int)(scanline*((float)this.getHeight()/(float)(bitmap.getHeight())));
			mObjMidPoint.set((sramp+eramp)/2, scanline);

			mDetectedArea = getAreaFromPoint(mObjMidPoint, this.getWidth(), this.getHeight());
			
			if (mDebugMode) {
				String area = Integer.toString(mDetectedArea);
				int tsizeW = 0;
				int tsizeH = 0;
				Rect tbound = new Rect();
				mPnt.getTextBounds(area, 0, area.length(), tbound);
				tsizeW = tbound.right - tbound.left;
				tsizeH = Math.abs(tbound.bottom + tbound.top);
				// The label uses the colour CameraData reports, with light grey in place of black
				// so it stays visible; mData must be non-null here.
				mPnt.setColor(mData.getColorIndex()==ControlTable.COLORS.BLACK.index ? 0xffcccccc : ControlTable.COLORS.getValue(mData.getColorIndex()));
				canvas.drawText(area, mObjMidPoint.x-tsizeW/2, mObjMidPoint.y+tsizeH, mPnt);
				mPnt.setColor(Color.RED);
			}			
		}
		
		// The frame is drawn at alpha 130 over whatever was drawn earlier in this pass.
		if (mDebugMode) {
			mPnt.setAlpha(130);
			canvas.drawBitmap(bitmap, 0, 0, mPnt);
		}			
	}	
	
	/**
	 * Finds at most mMaxFaces faces and stores the last face's midpoint, scaled to the display,
	 * and its grid area. The face box is taken as 2.5 times the eye distance in each axis.
	 */
	public static void runFunctionFaceDetect(Bitmap bitmap) {
		
		myFaceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), mMaxFaces);
		mNumberOfObj = myFaceDetector.findFaces(bitmap, mDetectedFace);
		
		if (mNumberOfObj <= 0) {
			mObjMidPoint.set(-1, -1);
			mDetectedArea = 0;
		}
		
		// Each found face overwrites the shared fields, so with several faces the last one's
		// values remain.
		for (int i=0; i<mNumberOfObj; i++) {
			
			mTempFace = mDetectedFace[i];
			
			if (mTempFace == null) {
				mDetectedArea = 0;
				break;
			}
			
			mTempFace.getMidPoint(mObjMidPoint);
			mEyesDistance = mTempFace.eyesDistance();
			mObjMidPoint.x = mObjMidPoint.x * ((float)mWidth / (float)bitmap.getWidth());
			mObjMidPoint.y = mObjMidPoint.y * ((float)mHeight / (float)bitmap.getHeight());
			// The face box is 2.5 times the eye distance, scaled separately to display width and
			// height; mEyesDistance is then overwritten with the width-scaled box size.
			mFaceWidth = mEyesDistance*2.5f * ((float)mWidth / (float)bitmap.getWidth());
			mFaceHeight = mEyesDistance*2.5f * ((float)mHeight / (float)bitmap.getHeight());
			mEyesDistance = mEyesDistance*2.5f * ((float)mWidth / (float)bitmap.getWidth());
			
			mDetectedArea = getAreaFromPoint(mObjMidPoint, mWidth, mHeight);
		}
	}
	
	/**
	 * Draws the face box, its area number and, when mAutoDisplayFg is set, a face image over it,
	 * using the values the last runFunctionFaceDetect call stored.
	 */
	private void runFunctionFaceDetectDebugView(Canvas canvas) {

		Bitmap bitmap;
		
		if (mNumberOfObj <= 0) {
			mObjMidPoint.set(-1, -1);
		}
		
		for (int i=0; i<mNumberOfObj; i++) {
			if (mDebugMode) {
				mPnt.setStrokeWidth(10);
				canvas.drawRect((int)(mObjMidPoint.x - mFaceWidth/2), (int)(mObjMidPoint.y - mFaceHeight/2), (int)(mObjMidPoint.x + mFaceWidth/2), (int)(mObjMidPoint.y + mFaceHeight/2), mPnt);
				mPnt.setStrokeWidth(3);
				
				String area = Integer.toString(mDetectedArea);
				int tsizeW = 0;
				int tsizeH = 0;
				Rect tbound = new Rect();
				mPnt.getTextBounds(area, 0, area.length(), tbound);
				tsizeW = tbound.right - tbound.left;
				tsizeH = Math.abs(tbound.bottom + tbound.top);  
				if (mAutoDisplayFg) {
					bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.face);
					PointF rateImage = calculateInSampleSize(bitmap, mFaceWidth, mFaceHeight);
					// Only the width ratio is applied to both axes, so the image keeps its aspect
					// ratio and matches the face box in width; a 100-pixel-wide image over a
					// 200-pixel box is drawn 200 wide.
					Rect bitmapRect = new Rect((int)(mObjMidPoint.x - (bitmap.getWidth() / 2) * rateImage.x), (int)(mObjMidPoint.y - (bitmap.getHeight() / 2) * rateImage.x), (int)(mObjMidPoint.x + (bitmap.getWidth() / 2) * rateImage.x), (int)(mObjMidPoint.y + (bitmap.getHeight() / 2) * rateImage.x));
					canvas.drawBitmap(bitmap, null, bitmapRect, null);
				}
				canvas.drawText(area, mObjMidPoint.x - tsizeW/2, mObjMidPoint.y + tsizeH/2, mPnt);
			}
		}
	}
	
	/**
	 * Returns the requested size divided by the bitmap size for each axis; a 200 by 150 request on
	 * a 100 by 100 bitmap gives (2.0, 1.5).
	 */
	public static PointF calculateInSampleSize(Bitmap bitmap, float reqWidth, float reqHeight) {
	    // Raw height and width of image
	    final int height = bitmap.getHeight();
	    final int width = bitmap.getWidth();
	    float rateWidth = 1;
	    float rateHeight = 1;
	    
	    rateWidth = reqWidth / width;
	    rateHeight = reqHeight / height;
	    
	    return new PointF(rateWidth, rateHeight);
	}
	
	/**
	 * Maps a point to a 1-based row-major cell: with a 300 by 300 canvas and a grid of 3, the
	 * point (150, 250) falls in row 2 (adding 6) and column 1 (giving 2), so area 8. The cell size
	 * uses integer division, so pixels past the last full cell can map beyond the grid.
	 */
	public static int getAreaFromPoint(PointF midPoint, int canvasWidth, int canvasHeight) {
		int ry = 0, rx = 0;
		ry = (int)(midPoint.y / (canvasHeight/ControlTable.GRID_SIZE)) * ControlTable.GRID_SIZE;
		rx = (int)(midPoint.x / (canvasWidth/ControlTable.GRID_SIZE)) + 1;
		
		return rx + ry;
	}
	
	/**
	 * Releases both static frame bitmaps when the view leaves the window; they are shared with
	 * mRunnable, which rebuilds them on its next pass.
	 */
	@Override
	protected void onDetachedFromWindow() {
		
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		if (mBitmapOld != null) {
			mBitmapOld.recycle();
		}
		
		super.onDetachedFromWindow();
	}
	
	public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        
        return wm.getDefaultDisplay().getRotation();
    }
	
	/**
	 * Uses the camera id of the current mData, so mData must be set before this overload is
	 * called.
	 */
	public static int getDisplayRotationDegree(Context context) {
		
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mData.mCameraId, info);
		
		return getDisplayRotationDegree(context, info); 
	}
	
	public static int getDisplayRotationDegree(Context context, int cameraId) {
		
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		
		return getDisplayRotationDegree(context, info); 
	}
	
	/**
	 * Combines the sensor orientation with the screen rotation. A back camera at 90 degrees on an
	 * unrotated screen gives (90 - 0 + 360) % 360 = 90; a front camera at 270 gives (270 + 0) %
	 * 360 = 270, then (360 - 270) % 360 = 90.
	 */
	public static int getDisplayRotationDegree(Context context, Camera.CameraInfo info) {
		
        int rotation = getDisplayRotation(context);
        int degrees = 0;
        int result = 0;
        
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        
        return result;     
    }
}
