/*
 * Opens or creates the SQLite file behind the DB tables through SQLiteOpenHelper, which calls
 * onCreate once when the file does not yet exist. The path is built from the application's DB
 * field, the file name and DB_LANGUAGE. getReadableDB and getWritableDB hand the helper's
 * databases to callers.
 */
package com.prinotra.iot.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

public class DBHelper extends SQLiteOpenHelper {
		
	public static final String DB_NAME = "Smart.db";
	/**
	 * Read only when the one-argument constructor runs, so changing it affects helpers created
	 * afterwards, each of which then points at a different file.
	 */
	public static String DB_LANGUAGE = "";
	private static final int DB_VERSION = 2;
	
	public DBHelper(Context context) {
		// The context is cast to ApplicationROBOTIS, so passing any other Context type throws
		// ClassCastException.
		super(context, ((ApplicationROBOTIS)context).DB + "/" + DB_NAME + DB_LANGUAGE, null, DB_VERSION);
	}
	
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each statement ends its last column without a trailing comma, so a new column must add a
		// comma to the line before it.
		String createTableMediaSql = 
				"CREATE TABLE " + DB.MediaTable.TABLE_NAME + " (" +
					DB.MediaTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
					DB.MediaTable.ITEM_NO + " INTEGER," + 
					DB.MediaTable.PATH + " TEXT NOT NULL," +
					DB.MediaTable.FILE_NAME + " TEXT NOT NULL," +
					DB.MediaTable.TYPE + " TEXT NOT NULL," +					
					DB.MediaTable.DESCRIPTION + " TEXT," +						
					DB.MediaTable.ETC + " TEXT,"+
					DB.MediaTable.DPI + " INTEGER DEFAULT 320"+
				");";
		
		String createTableTextSql = 
				"CREATE TABLE " + DB.TextTable.TABLE_NAME + " (" +
					DB.TextTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
					DB.TextTable.ITEM_NO + " INTEGER," + 
					DB.TextTable.TEXT + " TEXT NOT NULL," +
					DB.TextTable.TYPE + " TEXT," +
					DB.TextTable.ETC + " TEXT"+
				");";
		
		String createTablePhoneSql = 
				"CREATE TABLE " + DB.PhoneTable.TABLE_NAME + " (" +
					DB.PhoneTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
					DB.PhoneTable.ITEM_NO + " INTEGER," + 
					DB.PhoneTable.PHONE_NO + " TEXT NOT NULL," +
					DB.PhoneTable.TYPE + " TEXT," +
					DB.PhoneTable.ETC + " TEXT"+
				");";
		
		String createTableAppSql = 
				"CREATE TABLE " + DB.AppTable.TABLE_NAME + " (" +
					DB.AppTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
					DB.AppTable.ITEM_NO + " INTEGER," + 
					DB.AppTable.TITLE + " TEXT," +
					DB.AppTable.PACKAGE_NAME + " TEXT," +
					DB.AppTable.ETC + " TEXT"+
				");";
		
		
		db.execSQL(createTableMediaSql);
		db.execSQL(createTableTextSql);
		db.execSQL(createTablePhoneSql);
		db.execSQL(createTableAppSql);
	}

	/**
	 * Empty: a file created at an older version keeps its existing schema after it is opened at
	 * version 2.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	
	/**
	 * The catch only rethrows, so this behaves like getReadableDatabase but forces callers to
	 * handle Exception.
	 */
	public SQLiteDatabase getReadableDB() throws Exception{
		SQLiteDatabase db;
		try{
			db = getReadableDatabase();
		}catch(Exception e){
			throw e;
		}
		
		return db;
	}
	
	public SQLiteDatabase getWritableDB() throws Exception{
		SQLiteDatabase db;
		try{
			db = getWritableDatabase();
		}catch(Exception e){
			throw e;
		}
		
		return db;
	}	
}
