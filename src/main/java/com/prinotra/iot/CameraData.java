/*
 * Turns a raw NV21 camera frame into a bitmap, either in full color or filtered so that only
 * pixels of one chosen color remain and everything else is white. setBitmap sizes the pixel
 * buffer, converts the frame into it, copies it into a new RGB_565 bitmap and then halves both
 * sides; getBitmap and getRgbData hand the results to other code. mProcessFlag marks a conversion
 * in progress, and mRenewFlag is set after each fresh frame for the consumer to clear with
 * setRenewFlag.
 */
package com.prinotra.iot;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prinotra.iot.db.ControlTable;
import com.prinotra.iot.db.ControlTable.COLORS;

public class CameraData {
	// sThresholdColor: minimum (or, for black, maximum) channel value a pixel needs to count as the chosen color.
	// sThresholdDiff: required difference between the channels.
	public static int sThresholdColor = 100;
	public static int sThresholdDiff = 20;

	private int[] mRgbData;
	private int mFrameSize;

	private Bitmap mBitmap = null;
	public boolean mRenewFlag = false;
	public boolean mProcessFlag = false;
	public int mCameraId = 0;
	private int mColorIndex;
	
	public CameraData( int cameraId ) {
		mCameraId = cameraId;
	}

	// Converts a YUV420SP (NV21) frame to ARGB pixels.
	public void yuvToRgb( int[] rgb, byte[] yuv420sp, int width, int height ) {
		// The conversion is performed in integers, and the final division
		// by 1024 is avoided by shifting each color into place.
		mProcessFlag = true;
		int r, g, b, u, v, y;

		int yp = 0;
		for( int j = 0; j < height; j ++ ) {
			// Chroma bytes start after the mFrameSize luma bytes and each chroma row serves two
			// image rows, so row j reads from mFrameSize + (j/2)*width; setBitmap must set
			// mFrameSize first.
			int uvp = mFrameSize + (j >> 1) * width, u1 = 0, v1 = 0;

			for (int i=0; i<width; i++, yp++) {
				y = ( yuv420sp[yp] & 0xff ) - 16;
				if ( y < 0 ) y = 0;

				// One V,U pair is read for every two pixels, V first as NV21 stores it.
				if ( (i & 1) == 0 ) {
					v1 = (yuv420sp[uvp++] & 0xff) - 128;
					u1 = (yuv420sp[uvp++] & 0xff) - 128;
				}

				u = u1;
				v = v1;

				// The coefficients are YUV-to-RGB factors scaled by 1024, e.g. 1.164*1024 ≈ 1192,
				// so each channel is clamped to 0..262143, an 18-bit range.
				int y1192 = 1192 * y;
				r = (y1192 + 1634 * v);
				g = (y1192 - 833 * v - 400 * u);
				b = (y1192 + 2066 * u);

				if ( r < 0 )				r = 0;
				else if ( r > 262143)		r = 262143;
				if ( g < 0 )				g = 0;
				else if ( g > 262143 )		g = 262143;
				if ( b < 0 )				b = 0;
				else if ( b > 262143 )		b = 262143;

				// Each 18-bit channel keeps its top 8 bits: r<<6 lands them in bits 16-23, g>>2 in
				// bits 8-15, b>>10 in bits 0-7.
				rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
		
		mProcessFlag = false;
	}
	
	public void yuvToSingleTone( int[] rgb, byte[] yuv420sp, int width, int height, int colorIndex ) {
		mProcessFlag = true;
		int r, g, b, u, v, y;

		int yp = 0;
		for( int j = 0; j < height; j ++ ) {
			int uvp = mFrameSize + (j >> 1) * width, u1 = 0, v1 = 0;

			for (int i=0; i<width; i++, yp++) {
				y = ( yuv420sp[yp] & 0xff ) - 16;
				if ( y < 0 ) y = 0;

				if ( (i & 1) == 0 ) {
					v1 = (yuv420sp[uvp++] & 0xff) - 128;
					u1 = (yuv420sp[uvp++] & 0xff) - 128;
				}

				u = u1;
				v = v1;

				int y1192 = 1192 * y;
				r = (y1192 + 1634 * v);
				g = (y1192 - 833 * v - 400 * u);
				b = (y1192 + 2066 * u);

				if ( r < 0 )				r = 0;	else if ( r > 262143)		r = 262143;
				if ( g < 0 )				g = 0;	else if ( g > 262143 )		g = 262143;
				if ( b < 0 )				b = 0;	else if ( b > 262143 )		b = 262143;

				rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
				
				// The packed pixel is split back into 0-255 channels for the threshold tests.
				r = Color.red( rgb[yp] );
				g = Color.green( rgb[yp] );
				b = Color.blue( rgb[yp] );

				// keep only pixels of the chosen color, everything else becomes white
				if( colorIndex == COLORS.BLACK.index ) {
					// Black needs all channels below sThresholdColor and close to each other, e.g.
					// (40,50,45) passes with the defaults 100 and 20.
					if( r < sThresholdColor && g < sThresholdColor && b < sThresholdColor &&
						Math.abs( r - g ) < sThresholdDiff && Math.abs( r - b ) < sThresholdDiff )
						rgb[yp] = 0xff000000 | (r<<16) | (g<<8) | b;
					else
						rgb[yp] = 0xffffffff;
				}
				else if( colorIndex == COLORS.RED.index ) {
					// Red needs r above sThresholdColor, larger than both other channels and more
					// than sThresholdDiff apart from each; kept pixels drop green and blue.
					if( r > sThresholdColor && r > g && r > b &&
						Math.abs( r - g ) > sThresholdDiff && Math.abs( r - b ) > sThresholdDiff )
						rgb[yp] = 0xff000000 | (r<<16);
					else
						rgb[yp] = 0xffffffff;
				}
				else if( colorIndex == COLORS.GREEN.index ) {
					if( g > sThresholdColor && g > r && g > b &&
					Math.abs( g - r ) > sThresholdDiff && Math.abs( g - b ) > sThresholdDiff )
						rgb[yp] = 0xff000000 | (g<<8);
					else
						rgb[yp] = 0xffffffff;
				}
				else if( colorIndex == COLORS.BLUE.index ) {
					if( b > sThresholdColor && b > g && b > r &&
					Math.abs( b - r ) > sThresholdDiff && Math.abs( b - g ) > sThresholdDiff )
						rgb[yp] = 0xff000000 | (b);
					else
						rgb[yp] = 0xffffffff;
				}
			}
		}
		
		mProcessFlag = false;
	}

	public void setBitmap( byte[] data, int width, int height, int colorIndex ) {
		mFrameSize = width * height;
		mRgbData = new int[ mFrameSize ];
		mColorIndex = colorIndex;

		// create new bitmap
		mBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.RGB_565 );

		if( data != null && mBitmap != null ) {
			// While a conversion is marked in progress this one is skipped, so the new bitmap is
			// left unfilled but still scaled.
			if( !mProcessFlag ) {
				synchronized( mBitmap ) {
					if( colorIndex == ControlTable.COLORS.RGB.index )			yuvToRgb( mRgbData, data, width, height );
					else if( colorIndex == ControlTable.COLORS.BLACK.index )	yuvToSingleTone( mRgbData, data, width, height, colorIndex );
					else if( colorIndex == ControlTable.COLORS.RED.index )		yuvToSingleTone( mRgbData, data, width, height, colorIndex );
					else if( colorIndex == ControlTable.COLORS.GREEN.index )	yuvToSingleTone( mRgbData, data, width, height, colorIndex );
					else if( colorIndex == ControlTable.COLORS.BLUE.index )		yuvToSingleTone( mRgbData, data, width, height, colorIndex );
					mBitmap.setPixels( mRgbData, 0, width, 0, 0, width, height );
					mRenewFlag = true;
				}
			}
		}
		
		resizeBitmap();
	}

	public void resizeBitmap() {
		// Halves each side, e.g. 640x480 becomes 320x240; setBitmap calls this every time, so
		// frames are stored at half size.
		mBitmap = Bitmap.createScaledBitmap( mBitmap, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2, true );
	}

	public void setBitmap( Bitmap bitmap ) {
		mBitmap = bitmap;
	}

	public int[] getRgbData() {
		synchronized( mRgbData ) {
			return mRgbData;
		}
	}

	public Bitmap getBitmap() {
		// Null until a frame or a bitmap has been set.
		if( mBitmap == null )
			return null;
		synchronized( mBitmap ) {
			return mBitmap;
		}
	}

	public int getColorIndex() {
		return mColorIndex;
	}
	
	public void setRenewFlag(boolean value) {
		mRenewFlag = value;
	}
}
