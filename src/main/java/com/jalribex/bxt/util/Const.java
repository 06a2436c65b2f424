/*
 * Global settings for the rest of the app: the server host, taken from the bxt.server system
 * property with a local default, and the URLs built from it; request header values; date patterns;
 * pregnancy and measuring limits; and Bluetooth device names. SERVER_HOST and FILE_DIR can be
 * reassigned, while every other field is fixed.
 */
package com.jalribex.bxt.util;

/**
 * 常量
 */
public final class Const {
	// 服务器地址（不带末尾的/）；文件地址为主机加路径。默认指向本机，系统属性bxt.server可改
	public static String SERVER_HOST = System.getProperty("bxt.server", "http://127.0.0.1:8808");
	/**
	 * Built once when the class loads, so it keeps the host of that moment even if SERVER_HOST is
	 * reassigned later. Format it with a numeric user id and a phone string.
	 */
	public static final String HEALTH_FILE_URL = SERVER_HOST + "/healthfile?userid=%d&phone=%s";
	public static final String FILE_PREFIX = SERVER_HOST + "/files/";
	public static final String FILE_SUFFIX = "";
	// 文件目录，运行时由Utils.setFileDir设置
	public static String FILE_DIR = "";

	public static final String HTTP_APP_TYPE = "bxt";
	public static final String HTTP_DATA_TYPE = "json";
	public static final String HTTP_CLIENT_TYPE = "android";
	public static final String VERSION_A = "1.0.0";
	public static final int LOCAL_DB_VERSION = 1;

	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT_CN = "yyyy年MM月dd日";
	public static final String TIME_FORMAT = "HH:mm:ss";
	// 透明状态栏
	public static final boolean TRANSLUCENT = false;

	// 孕期天数、妊娠晚期天数
	public static final int PERIOD_OF_PREGNANCY = 280;
	public static final int LAST_PERIOD = 28;
	// 每次监测最少分钟数：妊娠晚期、其他
	public static final int MIN_MEASURE_LATER = 20;
	public static final int MIN_MEASURE_EARLY = 10;

	// 设备名称
	public static final String DEVICE_LUCKCOME = "LCeFM";
	public static final String DEVICE_BIOBPM = "BPM";
	public static final String BLT_TIPS = "请确认设备已开机，并在手机蓝牙设置中已配对";
}
