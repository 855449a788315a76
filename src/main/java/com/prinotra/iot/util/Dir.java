/*
 * Creates, switches and deletes project folder trees on external storage and stores the current
 * project in shared preferences. initPath derives every project path from the name and group and
 * writes them into the ApplicationROBOTIS object. checkDir then creates those folders and opens
 * the project database once. Callers must pass the application context, since each method that
 * reaches initPath, checkDir or deleteDir casts it to ApplicationROBOTIS.
 */
package com.prinotra.iot.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.prinotra.iot.R;
import com.prinotra.iot.db.DBHelper;
import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Dir {

	/**
	 * mkdir creates only the last folder of a path, so each parent must already exist or appear
	 * earlier in the array; any failure throws a bare Exception.
	 */
	public static void makeDefaultDir() throws Exception {

		String[] pathArray = { ApplicationROBOTIS.ROBOPLUS_DIR, ApplicationROBOTIS.SMART_DIR, ApplicationROBOTIS.TEMP_DIR, ApplicationROBOTIS.SYSTEM_DIR, ApplicationROBOTIS.CUSTOM_DIR };
		for (String path : pathArray) {
			File dir = new File(path);
			if (!dir.exists()) {
				boolean result = dir.mkdir();
				if (!result) {
					throw new Exception();
				}
			}
		}
	}

	public static void makeDir(Context context, String project_name) throws Exception {
		String project_group = context.getString(R.string.label_smart_project_custom);
		ApplicationROBOTIS smart = (ApplicationROBOTIS) context;
		if (project_name == null)
			throw new Exception();
		try {
			initPath(context, project_name, project_group);
			// initPath already calls checkDir but only prints its errors; this second call lets a
			// failure reach the caller before the preferences are saved.
			checkDir(context, smart);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_project_name", project_name).commit();
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_project_group", project_group).commit();

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Paths are listed parent before child (IMAGE before IMAGE_BG and IMAGE_FG), which mkdir
	 * needs; they must already be set by initPath.
	 */
	private static void checkDir(Context context, ApplicationROBOTIS smart) throws Exception {
		String[] pathArray = { ApplicationROBOTIS.ROBOPLUS_DIR, ApplicationROBOTIS.SMART_DIR, ApplicationROBOTIS.TEMP_DIR, ApplicationROBOTIS.SYSTEM_DIR, ApplicationROBOTIS.CUSTOM_DIR, smart.PROJECT_TYPE_DIR, smart.PROJECT_DIR, smart.DB, smart.IMAGE, smart.IMAGE_BG, smart.IMAGE_FG, smart.AUDIO, smart.VIDEO,
				smart.CAPTURED, smart.RECORDED, smart.TASK, smart.MOTION
		};

		for (String path : pathArray) {
			File dir = new File(path);
			if (!dir.exists()) {
				boolean result = dir.mkdir();
				if (!result) {
					throw new Exception();
				}
			}
		}
		
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDB();
		db.close();
		dbHelper.close();
	}

	/**
	 * The folder comes from PROJECT_TYPE_DIR, so it follows the group given to the last initPath
	 * call; preferences are cleared only if deletion does not throw.
	 */
	public static void deleteDir(Context context, String projectName) throws Exception {
		ApplicationROBOTIS smart = (ApplicationROBOTIS) context;
		try {
			String directory = smart.PROJECT_TYPE_DIR + "/" + projectName;

			File dir = new File(directory);
			deleteRecursive(dir);
		} catch (Exception e) {
			throw e;
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_project_name", null).commit();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_project_group", null).commit();
	}

	/**
	 * Children are deleted first so the directory is empty when its own delete runs; a missing
	 * path throws, but a false result from delete is ignored.
	 */
	public static void deleteRecursive(File fileOrDirectory) throws Exception {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		if (!fileOrDirectory.exists())
			throw new Exception();
		fileOrDirectory.delete();
	}

	/**
	 * Preferences are written even when initPath returns early on a null name or group.
	 */
	public static void changeDir(Context context, String project_name, String project_group) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_project_name", project_name).commit();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_project_group", project_group).commit();
		initPath(context,project_name, project_group);
	}

	/**
	 * Example: name "Robot" in a non-example group gives PROJECT_DIR = CUSTOM_DIR + "/Robot" and
	 * DB = CUSTOM_DIR + "/Robot/Db".
	 */
	private static void initPath(Context context, String project_name, String project_group) {
		if (project_name == null || project_group == null)
			return;

		ApplicationROBOTIS smart = (ApplicationROBOTIS) context;
		smart.PROJECT_NAME = project_name;
		// The group is compared ignoring case, so any casing of the example label selects
		// SYSTEM_DIR.
		if (context.getString(R.string.label_smart_project_example).equalsIgnoreCase(project_group)) {
			smart.PROJECT_TYPE_DIR = ApplicationROBOTIS.SYSTEM_DIR;
		} else {
			smart.PROJECT_TYPE_DIR = ApplicationROBOTIS.CUSTOM_DIR;
		}
		smart.PROJECT_DIR = smart.PROJECT_TYPE_DIR + "/" + smart.PROJECT_NAME;
		smart.DB = smart.PROJECT_DIR + "/Db";
		smart.IMAGE = smart.PROJECT_DIR + "/Image";
		smart.IMAGE_BG = smart.IMAGE + "/Bg";
		smart.IMAGE_FG = smart.IMAGE + "/Fg";
		smart.AUDIO = smart.PROJECT_DIR + "/Audio";
		smart.VIDEO = smart.PROJECT_DIR + "/Video";

		smart.CAPTURED = smart.PROJECT_DIR + "/Captured";
		smart.RECORDED = smart.PROJECT_DIR + "/Recorded";
		smart.TASK = smart.PROJECT_DIR + "/Task";
		smart.MOTION = smart.PROJECT_DIR + "/Motion";

		if (context.getString(R.string.label_smart_project_example).equalsIgnoreCase(project_group)) {
			String language = context.getResources().getConfiguration().locale.getLanguage();
			File db = null;
			File gst = null;
			
			// Only en, ko, ja and zh have their own files; any other language, such as "fr", uses
			// the "-ko" copies.
			if ("en".equalsIgnoreCase(language) || "ko".equalsIgnoreCase(language) || "ja".equalsIgnoreCase(language) || "zh".equalsIgnoreCase(language)){
				db = new File(smart.DB + "/" + "Smart.db" + "-" + language);
				gst = new File(smart.DB + "/" + "Smart" + ".gst" + "-" + language);
			} else {
				db = new File(smart.DB + "/" + "Smart.db" + "-" + "ko");
				gst = new File(smart.DB + "/" + "Smart" + ".gst" + "-" + "ko");
			}
			
			if(db != null){
				File dest = new File(smart.DB + "/" + "Smart.db");
				// An existing Smart.db or Smart.gst is never overwritten, so changes made after
				// the first copy are kept.
				if(!dest.exists()){
					copy(db, dest);
				}
			}
			if(gst != null){
				File dest = new File(smart.DB + "/" + "Smart" + ".gst");
				if(!dest.exists()){
					copy(gst, dest);
				}
			}
		}
		
		// Errors from checkDir are only printed here, so callers of changeDir are not told about
		// them.
		try {
			checkDir(context, smart);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; both streams are closed by
	 * try-with-resources, and errors are printed, not passed on.
	 */
	private static void copy(File src, File dest) {
		try (FileInputStream fis = new FileInputStream(src);
				FileOutputStream fos = new FileOutputStream(dest)) {
			byte[] buf = new byte[1024];
			int length;
			while ((length = fis.read(buf)) > 0) {
				fos.write(buf, 0, length);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
