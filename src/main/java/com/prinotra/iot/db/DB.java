/*
 * Names the SQLite tables and columns for media, text, phone and app records that
 * DBHelper.onCreate builds its CREATE TABLE statements from. Each nested class has a private
 * constructor and only holds constants. By implementing BaseColumns, each one gains the _ID column
 * name used as its primary key.
 */
package com.prinotra.iot.db;

import android.provider.BaseColumns;

public final class DB { 
	
	private DB(){}
	
	public static final class MediaTable implements BaseColumns{
		
		private MediaTable(){}
		
		public static final String TABLE_NAME = "media";
				
		public static final String ITEM_NO = "item_no";
		public static final String PATH = "path";
		public static final String FILE_NAME = "file_name";
		public static final String TYPE = "type";
		/**
		 * The column is created under this exact string, so code must use the constant rather than
		 * retype the name.
		 */
		public static final String DESCRIPTION = "descripton";
		
		public static final String ETC = "etc";
		/**
		 * Created as an INTEGER column with a default of 320 in DBHelper.
		 */
		public static final String DPI = "dpi";
	}
	public static final class TextTable implements BaseColumns{
		
		private TextTable(){}
		
		public static final String TABLE_NAME = "text";
		
		public static final String ITEM_NO = "item_no";
		public static final String TEXT = "text";
		public static final String TYPE = "type";
		
		public static final String ETC = "etc";
	}
	public static final class PhoneTable implements BaseColumns{
		
		private PhoneTable(){}
		
		public static final String TABLE_NAME = "phone";
				
		public static final String ITEM_NO = "item_no";
		public static final String PHONE_NO = "phone_no";
		public static final String TYPE = "type";
		
		public static final String ETC = "etc";
	}
	public static final class AppTable implements BaseColumns{
		
		private AppTable(){}
		
		public static final String TABLE_NAME = "app";
	
		public static final String ITEM_NO = "item_no";
		public static final String TITLE = "title";
		public static final String PACKAGE_NAME = "package_name";
		
		public static final String ETC = "etc";
	}
}
