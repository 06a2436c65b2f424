/*
 * Owns the app's SQLite file. It creates every table on first open, seeds TblsID with an id of 1
 * for each data table, and offers static query and write helpers. Each helper gets the database
 * through db, which keeps one helper per application context and returns its writable database.
 * Queries return rows as string maps keyed by column name, and batch writes run inside one
 * transaction.
 */
package com.jalribex.bxt.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库：DbHelper的SQL所用的表，TblsID为每张表分配id
 */
public final class SqlUtils extends SQLiteOpenHelper {
	private static final String DB_NAME = "bxt.db";
	/**
	 * Tables that get a TblsID row. TblsID and LastID themselves are left out. A table added here
	 * and to SCHEMA gets a counter starting at 1.
	 */
	private static final String[] TABLES = { "User","Device","Activity","HeartRate","Scale","Temp","Glu","Urine","SpO2","SpO2Wave","Ecg","EcgWave","Nib","NibWave","Fetal","Msg","Feedback","LastData" };
	/**
	 * onCreate runs these in order, and only when the file is first created. Because the version
	 * stays 1, a change here does not reach a database that already exists.
	 */
	private static final String[] SCHEMA = {
			"create table User(id integer primary key,name text,phone text,sex text,birthday text,cardNo text,headIcon text,userId integer,doctorId integer,areaId integer,groupId integer,groupName text,memNum integer,height integer,weight integer,stepsGoal integer,bandAddress text,scaleAddress text,bpmAddress text,bgmAddress text,fetalAddress text,expectDate text,healthLevel text,remainTimes integer,remainDays integer,expireDate text,deviceState text,deviceSn text,needSms integer,needMsg integer,sync integer)",
			"create table Device(id integer primary key,userId integer,name text,address text,sync integer)",
			"create table Activity(id integer primary key,userId integer,deviceId integer,battery integer,goal integer,steps integer,calories integer,distance integer,duration integer,type integer,desc text,beginTime text,endTime text,sync integer,recordId integer)",
			"create table HeartRate(id integer primary key,userId integer,deviceId integer,hr integer,result integer,resultDesc text,time text,sync integer,recordId integer)",
			"create table Scale(id integer primary key,userId integer,deviceId integer,height integer,weight integer,bmi integer,result integer,resultDesc text,time text,sync integer,recordId integer)",
			"create table Temp(id integer primary key,userId integer,deviceId integer,temp integer,result integer,resultDesc text,time text,sync integer,recordId integer)",
			"create table Glu(id integer primary key,userId integer,deviceId integer,type integer,typeDesc text,glu integer,result integer,resultDesc text,time text,sync integer,recordId integer)",
			"create table Urine(id integer primary key,userId integer,deviceId integer,leu integer,nit integer,ubg integer,pro integer,ph integer,bld integer,sg integer,ket integer,bil integer,glu integer,vc integer,time text,sync integer,recordId integer)",
			"create table SpO2(id integer primary key,userId integer,deviceId integer,spo2 integer,spo2Desc text,pr integer,prDesc text,pi integer,mode integer,modeDesc text,time text,sync integer,recordId integer)",
			"create table SpO2Wave(id integer primary key,spo2Id integer,data integer,flag integer)",
			"create table Ecg(id integer primary key,userId integer,deviceId integer,beginTime text,endTime text,result integer,resultDesc text,hr integer,sync integer,recordId integer)",
			"create table EcgWave(id integer primary key,ecgId integer,frameNum integer,data integer,flag integer)",
			"create table Nib(id integer primary key,userId integer,deviceId integer,beginTime text,endTime text,hr integer,hrDesc text,pulse integer,map integer,sys integer,dia integer,grade integer,gradeDesc text,sync integer,recordId integer)",
			"create table NibWave(id integer primary key,nibId integer,data integer,flag integer)",
			"create table Fetal(id integer primary key,userId integer,deviceId integer,battery integer,fhrAvg integer,fhr text,tocoAvg integer,toco text,fmCnt integer,fm text,duration integer,audio text,desc text,beginTime text,endTime text,advice text,adviceTime text,doctor text,hospital text,sync integer,recordId integer)",
			"create table Msg(id integer primary key,docId integer,memId integer,userId integer,message text,stat integer,docStat integer,time text,sync integer,recordId integer)",
			"create table Feedback(id integer primary key,userId integer,message text,time text,sync integer,recordId integer)",
			"create table LastData(id integer primary key,userId integer,type text,typeName text,level integer,levelName text,value text,desc text,time text)",
			"create table TblsID(name text primary key,id integer)",
			"create table LastID(name text,userId integer,recordId integer)" };

	/**
	 * Shared across threads and guarded by the synchronized db method.
	 */
	private static SqlUtils instance = null;
	private static Context appContext = null;

	private SqlUtils(Context context) {
		// No cursor factory is used, and the version is fixed here at 1.
		super(context, DB_NAME, null, 1);
	}

	private static synchronized SQLiteDatabase db(Context context) {
		Context app = context.getApplicationContext();
		// A different application context, as when a test starts a new application, replaces the
		// helper so the database is opened under that context.
		if (instance == null || appContext != app) {
			instance = new SqlUtils(app);
			appContext = app;
		}
		// The first call creates the file and runs onCreate.
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
		for (String name : TABLES) {
			// Seeds each listed table's id to 1 through a bound parameter.
			db.execSQL("insert into TblsID(name,id) values(?,1)", new Object[] { name });
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 第一行，列名->值；无数据返回null
	 */
	public static Map<String, String> get(Context context, String sql, String[] args) {
		// Every matching row is read before the first one is taken, so the whole result is built
		// in memory.
		List<Map<String, String>> list = list(context, sql, args);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 全部行；无数据返回空列表
	 */
	public static List<Map<String, String>> list(Context context, String sql, String[] args) {
		List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
		// Question marks in sql bind to args in order. args may be null when there are none.
		Cursor cursor = db(context).rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				Map<String, String> dic = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Every column comes back as text, and SQL NULL comes back as null. When two
					// columns share a name, such as two joined id columns, the later one
					// overwrites the earlier.
					dic.put(cursor.getColumnName(i), cursor.getString(i));
				}
				ret.add(dic);
			}
		} finally {
			cursor.close();
		}
		return ret;
	}

	public static void set(Context context, String sql, Object[] args) {
		// Runs outside any transaction, so each call commits on its own.
		db(context).execSQL(sql, args);
	}

	/**
	 * 在一个事务中执行：SQL->各行参数
	 */
	public static void set(Context context, Map<String, List<Object[]>> map) {
		// Statements run in the map's iteration order, so the order between different SQL keys
		// depends on the map type the caller passes.
		SQLiteDatabase db = db(context);
		db.beginTransaction();
		try {
			for (Map.Entry<String, List<Object[]>> entry : map.entrySet()) {
				for (Object[] args : entry.getValue()) {
					db.execSQL(entry.getKey(), args);
				}
			}
			// Skipped if any statement throws, in which case endTransaction rolls back every row
			// of every key.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
