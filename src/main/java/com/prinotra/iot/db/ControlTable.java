/*
 * Holds an in-memory table of numbered addresses, each mapped to a Data record with a read-only or
 * read/write flag, a default and current value, a min, a max and a length. The constructor creates
 * the map and init fills it with one entry per CT_ address, so getData, setValue and resetValue
 * only act on addresses registered there. setValue and resetValue change currentValue in place on
 * the same Data object that getData hands out, so a caller holding a Data sees later writes.
 * COLORS maps small color indexes to Android ARGB color ints.
 */
package com.prinotra.iot.db;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

public class ControlTable {
	
	/**
	 * The rw strings passed in init are the same literals as these constants, so a Data's rw can
	 * be compared with TYPE_R or TYPE_RW using equals.
	 */
	public static final String TYPE_R = "R";
	public static final String TYPE_RW = "R/W";
	
	public static final int DEVICE_ID = 100;
	
	/**
	 * 0xff is 255, the same upper bound that many length-1 entries in init use for max.
	 */
	public static final int MAX_SYSTEM_NUMBER = 0xff;
	public static final int MAX_CUSTOM_NUMBER = 199;
	
	// System
	public static final int CT_DEBUG = 10000;
	/**
	 * Addresses are grouped in blocks of ten: a base address ends in 0 and related entries take
	 * base+1 to base+3, e.g. CT_DEBUG at 10000 with its three extras at 10001 to 10003.
	 */
	public static final int CT_DEBUG_EXP_1 = CT_DEBUG + 1;
	public static final int CT_DEBUG_EXP_2 = CT_DEBUG_EXP_1 + 1;
	public static final int CT_DEBUG_EXP_3 = CT_DEBUG_EXP_2 + 1;
	
	// * Phone
	public static final int CT_PHONE_ORIENTATION = 10010;
	
	// * Camera
	public static final int CT_CAMERA_DIRECTION = 10020;
	public static final int CT_CAMERA_ZOOM = 10030;
	public static final int CT_CAMERA_FUNCTION = 10040;
	public static final int CT_SET_DETECT_COLOR = 10050;
	public static final int CT_CAMERA_RECORD = 10060;
	public static final int CT_CAMERA_CAPTURE = 10070;

	// * Sensor Detect
	public static final int CT_FACE_DETECT_AREA = 10080;
	public static final int CT_DETECTED_COLOR = 10090;
	public static final int CT_MOVEMENT_DETECT_AREA = 10100;
	public static final int CT_LINE_DETECT_AREA = 10110;
	public static final int CT_LANE_DETECT_DIRECTION = 10120;
	
	// * Display
	public static final int CT_DISPLAY_BG = 10130;
	public static final int CT_DISPLAY_FG_ITEM = 10140;
	/**
	 * CT_DISPLAY_FG_AREA works out to 10141, while CT_DISPLAY_FG_SIZE (10142) and
	 * CT_DISPLAY_FG_AUTO (10145) are literals inside the same 10140 block, so any further FG_ITEM
	 * + n address must avoid those two values.
	 */
	public final static int CT_DISPLAY_FG_AREA = CT_DISPLAY_FG_ITEM + 1;
	public static final int CT_DISPLAY_FG_SIZE = 10142;
	public static final int CT_DISPLAY_FG_AUTO = 10145;
	
	public static final int CT_DISPLAY_SHAPE_ITEM = 10150;
	public final static int CT_DISPLAY_SHAPE_AREA = CT_DISPLAY_SHAPE_ITEM + 1;
	/**
	 * The shape, text and number blocks share one layout: item at +0, area at +1, size at +2 and
	 * color at +3, e.g. 10150 to 10153 for shapes.
	 */
	public final static int CT_DISPLAY_SHAPE_SIZE = CT_DISPLAY_SHAPE_ITEM + 2; 
	public final static int CT_DISPLAY_SHAPE_COLOR = CT_DISPLAY_SHAPE_ITEM + 3;

	public final static int CT_DISPLAY_TEXT_ITEM = 10160;
	public final static int CT_DISPLAY_TEXT_AREA = CT_DISPLAY_TEXT_ITEM + 1;
	public final static int CT_DISPLAY_TEXT_SIZE = CT_DISPLAY_TEXT_ITEM + 2; 
	public final static int CT_DISPLAY_TEXT_COLOR = CT_DISPLAY_TEXT_ITEM + 3;
	
	public final static int CT_DISPLAY_NUMBER_ITEM = 10170;
	public final static int CT_DISPLAY_NUMBER_AREA = CT_DISPLAY_NUMBER_ITEM + 1;
	public final static int CT_DISPLAY_NUMBER_SIZE = CT_DISPLAY_NUMBER_ITEM + 2; 
	public final static int CT_DISPLAY_NUMBER_COLOR = CT_DISPLAY_NUMBER_ITEM + 3;
	
	public final static int CT_TTS = 10180;
	
	// * Audio/Video
	public static final int CT_MUSICAL_INSTRUMENT_SCALE = 10190;
	public static final int CT_MUSICAL_INSTRUMENT_OCTAVE = 10191; 
	public static final int CT_MUSICAL_INSTRUMENT_ITEM = 10192;
	public static final int CT_PLAY_AUDIO_1 = 10200;
	/**
	 * Second entries and later additions sit outside their category's run, e.g. CT_PLAY_AUDIO_2 at
	 * 10380 and CT_PLAY_VIDEO_PAUSE at 10410. A new address must be checked against the whole
	 * list, because init's put would replace any earlier entry with the same key.
	 */
	public static final int CT_PLAY_AUDIO_2 = 10380;
	public static final int CT_PLAY_VIDEO = 10210;
	public static final int CT_PLAY_VIDEO_PAUSE = 10410;
	public static final int CT_VOICE_INPUT = 10220;
	public static final int CT_VOICE_INPUT_RESULT = 10230;
	public static final int CT_VOLUME = 10240;
	
	// * Sensor
	public static final int CT_SENSOR_SHAKE = 10250;
	public static final int CT_SENSOR_SLOPE_L = 10260;
	/**
	 * Left, right, up and down slopes take 10260 to 10263, just before CT_SENSOR_LIGHT at 10270.
	 */
	public static final int CT_SENSOR_SLOPE_R = CT_SENSOR_SLOPE_L + 1;
	public static final int CT_SENSOR_SLOPE_U = CT_SENSOR_SLOPE_L + 2;
	public static final int CT_SENSOR_SLOPE_D = CT_SENSOR_SLOPE_L + 3;
	public static final int CT_SENSOR_LIGHT = 10270;
	public static final int CT_SENSOR_MAGNETIC_FIELD = 10280;
	public static final int CT_SENSOR_ORIENTATION = 10290;
	public static final int CT_SENSOR_DECIBEL = 10300;
	public static final int CT_TOUCH_AREA_1 = 10310;
	public static final int CT_TOUCH_AREA_2 = 10400;
	
	// * Call
	public static final int CT_SMS_NUMBER = 10320;
	public static final int CT_SMS_CONTEXT = 10321;
	public static final int CT_STATUSBAR_CONTEXT = 10330;
	public static final int CT_TIMER = 10340;
	
	// * Device
	public static final int CT_VIBRATION = 10350;
	public static final int CT_FLASH = 10360;
	public static final int CT_RUN_APP = 10370;
	public static final int CT_CURRENT_TIME = 10390;
	
	// * Application
	
	public static final int CT_SEND_GMAIL = 10420;
	
	// * User Custom
	public static final int CT_PRINT = 10430;
	public static final int CT_PRINT_EXP_1 = CT_PRINT + 1;
	public static final int CT_PRINT_EXP_2 = CT_PRINT_EXP_1 + 1;
	public static final int CT_PRINT_EXP_3 = CT_PRINT_EXP_2 + 1;
	public static final int CT_PRINTLN = 10440;
	public static final int CT_PRINTLN_EXP_1 = CT_PRINTLN + 1;
	public static final int CT_PRINTLN_EXP_2 = CT_PRINTLN_EXP_1 + 1;
	public static final int CT_PRINTLN_EXP_3 = CT_PRINTLN_EXP_2 + 1;
	
	// * Marker
	public static final int CT_GESTURE = 10450;
	
	Context context;
	/**
	 * Keyed by address; each key equals the address field of its Data, because init passes the
	 * same constant both as the key and as the first constructor argument.
	 */
	HashMap<Integer, Data> mMap;
	
	/**
	 * Pairs a small index with an android.graphics.Color int; getValue is the lookup from index to
	 * color.
	 */
	public static enum COLORS{
		/**
		 * RGB uses -1 for both index and value, so getValue(-1) returns -1 rather than the UNKNOWN
		 * result.
		 */
		RGB(-1, -1),
		/**
		 * Index 0 maps to value 0, the same value getValue returns for any index that no constant
		 * has.
		 */
		UNKNOWN(0, 0),
		WHITE(1, Color.WHITE),
		BLACK(2, Color.BLACK),
		RED(3, Color.RED),
		GREEN(4, Color.GREEN),
		BLUE(5, Color.BLUE),
		YELLOW(6, Color.YELLOW),
		LTGRAY(7, Color.LTGRAY),
		GRAY(8, Color.GRAY),
		DKGRAY(9, Color.DKGRAY);
		
		/**
		 * index and value are public and not final, so other code can reassign them, and getValue
		 * would then match and return the changed numbers.
		 */
		public int index;
		public int value;
		
		private COLORS(int index, int value){
			this.index = index;
			this.value = value;
		}
		
		/**
		 * Scans values() in declaration order and returns the first match. For example,
		 * getValue(3) gives Color.RED, while an index with no constant, such as 12, falls through
		 * to UNKNOWN.value, which is 0.
		 */
		public static int getValue(int index){
			for(COLORS v : COLORS.values()){
				if(v.index == index){
					return v.value;
				}
			}
			
			return UNKNOWN.value;
		}
	};
	
	/**
	 * Static but not final, so an assignment anywhere changes the value for every ControlTable at
	 * once.
	 */
	public static int GRID_SIZE = 5;
	
	public ControlTable(Context context){
		this.context = context;
		// The map must exist before init runs, since init writes straight into mMap.
		mMap = new HashMap<Integer, ControlTable.Data>();
		init();
	}
	
	/**
	 * Returns the stored Data itself, so changing its fields changes the table. Returns null for
	 * any address that init did not register.
	 */
	public Data getData(int address){
		return mMap.get(address);
	}
	
	public void setValue(int address, int value){
		// An address with no entry is skipped without error. The rw flag is not consulted here.
		if(mMap.get(address) != null){
			// Only the lower bound is applied. For CT_DISPLAY_FG_SIZE (10142, min 1),
			// setValue(10142, 0) stores 1, while setValue(10142, 300) stores 300 because max is
			// not checked.
			if(value < mMap.get(address).min){
				mMap.get(address).currentValue = mMap.get(address).min;
			}else{
				mMap.get(address).currentValue = value;
			}
		}

	}
	
	/**
	 * Restores the value given at registration; e.g. CT_DISPLAY_SHAPE_SIZE returns to 50. Unknown
	 * addresses are skipped.
	 */
	public void resetValue(int address){
		if(mMap.get(address) != null){
			mMap.get(address).currentValue = mMap.get(address).defaultValue;
		}

	}
	
	/**
	 * Every entry has min 0 except CT_DISPLAY_FG_SIZE, which has min 1 and default 1. All defaults
	 * are 0 except that one and the three *_SIZE entries for shape, text and number, which default
	 * to 50.
	 */
	private void init(){
		//System
		mMap.put(CT_DEBUG, new Data(CT_DEBUG, "CT_DEBUG", "R/W", 0, 0, 255, 1));
		mMap.put(CT_DEBUG_EXP_1, new Data(CT_DEBUG_EXP_1, "CT_DEBUG_EXP_1", "R/W", 0, 0, 255, 1));
		mMap.put(CT_DEBUG_EXP_2, new Data(CT_DEBUG_EXP_2, "CT_DEBUG_EXP_2", "R/W", 0, 0, 255, 1));
		mMap.put(CT_DEBUG_EXP_3, new Data(CT_DEBUG_EXP_3, "CT_DEBUG_EXP_3", "R/W", 0, 0, 255, 1));
		//Phone
		mMap.put(CT_PHONE_ORIENTATION, new Data(CT_PHONE_ORIENTATION, "CT_PHONE_ORIENTATION", "R/W", 0, 0, 2, 1));
		//Camera
		mMap.put(CT_CAMERA_DIRECTION, new Data(CT_CAMERA_DIRECTION, "CT_CAMERA_DIRECTION", "R/W", 0, 0, 2, 1));
		mMap.put(CT_CAMERA_ZOOM, new Data(CT_CAMERA_ZOOM, "CT_CAMERA_ZOOM", "R/W", 0, 0, 255, 1));
		mMap.put(CT_CAMERA_FUNCTION, new Data(CT_CAMERA_FUNCTION, "CT_CAMERA_FUNCTION", "R/W", 0, 0, 5, 1));
		mMap.put(CT_SET_DETECT_COLOR, new Data(CT_SET_DETECT_COLOR, "CT_SET_DETECT_COLOR", "R/W", 0, 0, 5, 1));
		mMap.put(CT_CAMERA_RECORD, new Data(CT_CAMERA_RECORD, "CT_CAMERA_RECORD", "R/W", 0, 0, 1, 1));
		mMap.put(CT_CAMERA_CAPTURE, new Data(CT_CAMERA_CAPTURE, "CT_CAMERA_CAPTURE", "R/W", 0, 0, 1, 1));
		//Sensor Detect
		mMap.put(CT_FACE_DETECT_AREA, new Data(CT_FACE_DETECT_AREA, "CT_FACE_DETECT_AREA", "R", 0, 0, 25, 1));
		mMap.put(CT_DETECTED_COLOR, new Data(CT_DETECTED_COLOR, "CT_DETECTED_COLOR", "R", 0, 0, 5, 1));
		mMap.put(CT_MOVEMENT_DETECT_AREA, new Data(CT_MOVEMENT_DETECT_AREA, "CT_MOVEMENT_DETECT_AREA", "R", 0, 0, 25, 1));
		mMap.put(CT_LINE_DETECT_AREA, new Data(CT_LINE_DETECT_AREA, "CT_LINE_DETECT_AREA", "R", 0, 0, 25, 1));
		// The lane direction ranges from 0 to 180, wider than the 0 to 25 used by the area entries
		// around it.
		mMap.put(CT_LANE_DETECT_DIRECTION, new Data(CT_LANE_DETECT_DIRECTION, "CT_LANE_DETECT_DIRECTION", "R", 0, 0, 180, 1));
		//Display
		mMap.put(CT_DISPLAY_BG, new Data(CT_DISPLAY_BG, "CT_DISPLAY_BG", "R/W", 0, 0, 200, 1));
		mMap.put(CT_DISPLAY_FG_ITEM, new Data(CT_DISPLAY_FG_ITEM, "CT_DISPLAY_FG_ITEM", "R/W", 0, 0, 200, 1));
		mMap.put(CT_DISPLAY_FG_AREA, new Data(CT_DISPLAY_FG_AREA, "CT_DISPLAY_FG_AREA", "R/W", 0, 0, 25, 1));
		// This is the one entry with a nonzero min, so it is the only one where setValue's clamp
		// can raise a value above 0.
		mMap.put(CT_DISPLAY_FG_SIZE, new Data(CT_DISPLAY_FG_SIZE, "CT_DISPLAY_FG_SIZE", "R/W", 1, 1, 20, 1));
		mMap.put(CT_DISPLAY_FG_AUTO, new Data(CT_DISPLAY_FG_AUTO, "CT_DISPLAY_FG_AUTO", "R/W", 0, 0, 199, 1));
		mMap.put(CT_DISPLAY_SHAPE_ITEM, new Data(CT_DISPLAY_SHAPE_ITEM, "CT_DISPLAY_SHAPE_ITEM", "R/W", 0, 0, 3, 1));
		mMap.put(CT_DISPLAY_SHAPE_AREA, new Data(CT_DISPLAY_SHAPE_AREA, "CT_DISPLAY_SHAPE_AREA", "R/W", 0, 0, 25, 1));
		mMap.put(CT_DISPLAY_SHAPE_SIZE, new Data(CT_DISPLAY_SHAPE_SIZE, "CT_DISPLAY_SHAPE_SIZE", "R/W", 50, 0, 255, 1));
		mMap.put(CT_DISPLAY_SHAPE_COLOR, new Data(CT_DISPLAY_SHAPE_COLOR, "CT_DISPLAY_SHAPE_COLOR", "R/W", 0, 0, 255, 1));
		mMap.put(CT_DISPLAY_TEXT_ITEM, new Data(CT_DISPLAY_TEXT_ITEM, "CT_DISPLAY_TEXT_ITEM", "R/W", 0, 0, 200, 1));
		mMap.put(CT_DISPLAY_TEXT_AREA, new Data(CT_DISPLAY_TEXT_AREA, "CT_DISPLAY_TEXT_AREA", "R/W", 0, 0, 25, 1));
		mMap.put(CT_DISPLAY_TEXT_SIZE, new Data(CT_DISPLAY_TEXT_SIZE, "CT_DISPLAY_TEXT_SIZE", "R/W", 50, 0, 255, 1));
		mMap.put(CT_DISPLAY_TEXT_COLOR, new Data(CT_DISPLAY_TEXT_COLOR, "CT_DISPLAY_TEXT_COLOR", "R/W", 0, 0, 255, 1));
		mMap.put(CT_DISPLAY_NUMBER_ITEM, new Data(CT_DISPLAY_NUMBER_ITEM, "CT_DISPLAY_NUMBER_ITEM", "R/W", 0, 0, 255, 1));
		mMap.put(CT_DISPLAY_NUMBER_AREA, new Data(CT_DISPLAY_NUMBER_AREA, "CT_DISPLAY_NUMBER_AREA", "R/W", 0, 0, 25, 1));
		mMap.put(CT_DISPLAY_NUMBER_SIZE, new Data(CT_DISPLAY_NUMBER_SIZE, "CT_DISPLAY_NUMBER_SIZE", "R/W", 50, 0, 255, 1));
		mMap.put(CT_DISPLAY_NUMBER_COLOR, new Data(CT_DISPLAY_NUMBER_COLOR, "CT_DISPLAY_NUMBER_COLOR", "R/W", 0, 0, 255, 1));
		mMap.put(CT_TTS, new Data(CT_TTS, "CT_TTS", "R/W", 0, 0, 200, 1));
		//Audio/Video
		mMap.put(CT_MUSICAL_INSTRUMENT_SCALE, new Data(CT_MUSICAL_INSTRUMENT_SCALE, "CT_PLAY_INSTRUMENT_SCALE", "R/W", 0, 0, 12, 1));
		mMap.put(CT_MUSICAL_INSTRUMENT_ITEM, new Data(CT_MUSICAL_INSTRUMENT_ITEM, "CT_MUSICAL_INSTRUMENT_ITEM", "R/W", 0, 0, 128, 1));
		mMap.put(CT_MUSICAL_INSTRUMENT_OCTAVE, new Data(CT_MUSICAL_INSTRUMENT_OCTAVE, "CT_PLAY_INSTRUMENT_OCTAVE", "R/W", 0, 0, 10, 1));
		mMap.put(CT_PLAY_AUDIO_1, new Data(CT_PLAY_AUDIO_1, "CT_PLAY_AUDIO_1", "R/W", 0, 0, 200, 1));
		mMap.put(CT_PLAY_AUDIO_2, new Data(CT_PLAY_AUDIO_2, "CT_PLAY_AUDIO_2", "R/W", 0, 0, 200, 1));
		mMap.put(CT_PLAY_VIDEO, new Data(CT_PLAY_VIDEO, "CT_PLAY_VIDEO", "R/W", 0, 0, 200, 1));
		mMap.put(CT_PLAY_VIDEO_PAUSE, new Data(CT_PLAY_VIDEO_PAUSE, "CT_PLAY_VIDEO_PAUSE", "R/W", 0, 0, 1, 1));
		mMap.put(CT_VOICE_INPUT, new Data(CT_VOICE_INPUT, "CT_VOICE_INPUT", "R/W", 0, 0, 1, 1));
		mMap.put(CT_VOICE_INPUT_RESULT, new Data(CT_VOICE_INPUT_RESULT, "CT_VOICE_INPUT_RESULT", "R", 0, 0, 200, 1));
		mMap.put(CT_VOLUME, new Data(CT_VOLUME, "CT_VOLUME", "R/W", 0, 0, 255, 1));
		//Sensor
		mMap.put(CT_SENSOR_SHAKE, new Data(CT_SENSOR_SHAKE, "CT_SENSOR_SHAKE", "R", 0, 0, 255, 1));
		mMap.put(CT_SENSOR_SLOPE_L, new Data(CT_SENSOR_SLOPE_L, "CT_SENSOR_SLOPE_L", "R", 0, 0, 90, 1));
		mMap.put(CT_SENSOR_SLOPE_R, new Data(CT_SENSOR_SLOPE_R, "CT_SENSOR_SLOPE_R", "R", 0, 0, 90, 1));
		mMap.put(CT_SENSOR_SLOPE_U, new Data(CT_SENSOR_SLOPE_U, "CT_SENSOR_SLOPE_U", "R", 0, 0, 90, 1));
		mMap.put(CT_SENSOR_SLOPE_D, new Data(CT_SENSOR_SLOPE_D, "CT_SENSOR_SLOPE_D", "R", 0, 0, 90, 1));
		
		// Length 2 is given exactly to the entries whose max exceeds 255: light, magnetic field,
		// orientation, timer and current time. All others use 1.
		mMap.put(CT_SENSOR_LIGHT, new Data(CT_SENSOR_LIGHT, "CT_SENSOR_LIGHT", "R", 0, 0, 65535, 2));
		mMap.put(CT_SENSOR_MAGNETIC_FIELD, new Data(CT_SENSOR_MAGNETIC_FIELD, "CT_SENSOR_MAGNETIC_FIELD", "R", 0, 0, 65535, 2));
		mMap.put(CT_SENSOR_ORIENTATION, new Data(CT_SENSOR_ORIENTATION, "CT_SENSOR_ORIENTATION", "R", 0, 0, 359, 2));
		mMap.put(CT_SENSOR_DECIBEL, new Data(CT_SENSOR_DECIBEL, "CT_SENSOR_DECIBEL", "R", 0, 0, 255, 1));
		mMap.put(CT_TOUCH_AREA_1, new Data(CT_TOUCH_AREA_1, "CT_TOUCH_AREA_1", "R", 0, 0, 25, 1));
		mMap.put(CT_TOUCH_AREA_2, new Data(CT_TOUCH_AREA_2, "CT_TOUCH_AREA_2", "R", 0, 0, 25, 1));
		mMap.put(CT_SMS_NUMBER, new Data(CT_SMS_NUMBER, "CT_SMS_NUMBER", "R", 0, 0, 255, 1));
		mMap.put(CT_SMS_CONTEXT, new Data(CT_SMS_CONTEXT, "CT_SMS_CONTEXT", "R", 0, 0, 255, 1));
		mMap.put(CT_STATUSBAR_CONTEXT, new Data(CT_STATUSBAR_CONTEXT, "CT_STATUSBAR_CONTEXT", "R", 0, 0, 255, 1));
		mMap.put(CT_TIMER, new Data(CT_TIMER, "CT_TIMER", "R/W", 0, 0, 65535, 2));
		mMap.put(CT_VIBRATION, new Data(CT_VIBRATION, "CT_VIBRATION", "R/W", 0, 0, 255, 1));
		mMap.put(CT_FLASH, new Data(CT_FLASH, "CT_FLASH", "R/W", 0, 0, 1, 1));
		mMap.put(CT_RUN_APP, new Data(CT_RUN_APP, "CT_RUN_APP", "R/W", 0, 0, 200, 1));
		
		mMap.put(CT_CURRENT_TIME, new Data(CT_CURRENT_TIME, "CT_CURRENT_TIME", "R", 0, 0, 65535, 2));
		
		mMap.put(CT_SEND_GMAIL, new Data(CT_SEND_GMAIL, "CT_SEND_GMAIL", "R/W", 0, 0, 3, 1));
		
		mMap.put(CT_PRINT, new Data(CT_PRINT, "CT_PRINT", "R/W", 0, 0, 255, 1)); 
		mMap.put(CT_PRINT_EXP_1, new Data(CT_PRINT_EXP_1, "CT_PRINT_EXP_1", "R/W", 0, 0, 255, 1));
		mMap.put(CT_PRINT_EXP_2, new Data(CT_PRINT_EXP_2, "CT_PRINT_EXP_2", "R/W", 0, 0, 255, 1));
		mMap.put(CT_PRINT_EXP_3, new Data(CT_PRINT_EXP_3, "CT_PRINT_EXP_3", "R/W", 0, 0, 255, 1));
		mMap.put(CT_PRINTLN, new Data(CT_PRINTLN, "CT_PRINTLN", "R/W", 0, 0, 255, 1));
		mMap.put(CT_PRINTLN_EXP_1, new Data(CT_PRINTLN_EXP_1, "CT_PRINTLN_EXP_1", "R/W", 0, 0, 255, 1));
		mMap.put(CT_PRINTLN_EXP_2, new Data(CT_PRINTLN_EXP_2, "CT_PRINTLN_EXP_2", "R/W", 0, 0, 255, 1));
		mMap.put(CT_PRINTLN_EXP_3, new Data(CT_PRINTLN_EXP_3, "CT_PRINTLN_EXP_3", "R/W", 0, 0, 255, 1));
		
		// Registered last and read-only, with the same 0 to 200 range as the media and app item
		// entries.
		mMap.put(CT_GESTURE, new Data(CT_GESTURE, "CT_GESTURE", "R", 0, 0, 200, 1));
	}
		
	/**
	 * A non-static inner class, so new Data needs an enclosing ControlTable instance, as in init.
	 * All fields are public and mutable.
	 */
	public class Data{
		public int address;
		public String description;
		public String rw;
		public int defaultValue;
		/**
		 * Starts at defaultValue, and afterwards only setValue and resetValue in this class change
		 * it.
		 */
		public int currentValue;
		/**
		 * 1 or 2 in every entry init creates; see the note on the length-2 entries there.
		 */
		public int length;
		public int max;
		public int min;
		
		/**
		 * Note the parameter order: defaultValue comes before min and max, and length comes last.
		 * currentValue starts out equal to defaultValue.
		 */
		public Data(int address, String description, String rw,
				int defaultValue, int min, int max, int length) {
			super();
			this.address = address;
			this.description = description;
			this.rw = rw;
			this.defaultValue = defaultValue;
			this.currentValue = defaultValue;
			this.min = min;
			this.max = max;
			this.length = length;
		}
	}
}
