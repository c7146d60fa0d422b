package ru.ps.voidmoon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class VoidMoonDatabaseHelper extends SQLiteOpenHelper {
	
	// when set, onCreate creates no tables
	private static boolean skipCreate=true;
	
	String logTag="DBVM";
	
	
	public VoidMoonDatabaseHelper(Context context) {
		// Version 1 with an empty onUpgrade: raising it leaves existing tables untouched.
		super(context, "voidmoon", null, 1);
	}
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate only when the database file is first made, so tables
		// skipped here are never added later by this helper.
		if(skipCreate) return;
		
		Log.d(logTag, "--- onCreate database ---");
		// creating table of dates
		db.execSQL("create table ddates ("
					+ "id integer primary key autoincrement,"
					+ "d1 long,"
					+ "d2 long,"
					+ "type integer" 
					+");");
		// declare table for holding non septenarius dates
		
		db.execSQL("create table ddates_nonsept ("
				+ "id integer primary key autoincrement,"
				+ "d1 long,"
				+ "d2 long,"
				+ "type integer" 
				+");");		
		
		// moon phases eclipses...
		
		db.execSQL("create table ldates ("
				+ "id integer primary key autoincrement,"
				+ "d1 long,"									
				+ "phases integer,"
				+ "eclipse integer" 	
				+");");
		
		db.execSQL("create table ndates ("
				+ "id integer primary key autoincrement,"
				+ "d1 long,"
				+ "sign integer" 	
				+");");	
		

		// one TEXT column per entry, named by the entry's second element
		String q2=" create table "+AstroTables.tableNames[0]+" (  id_ integer primary key autoincrement ,  Sid TEXT ";

		// Each entry needs a column name at index 1; repeated names make the create fail.
		for(String[]s:AstroTables.columns){
			q2+=" , "+s[1]+" TEXT ";
		}
		q2+=" );";
		db.execSQL(q2);

		
	}

}
