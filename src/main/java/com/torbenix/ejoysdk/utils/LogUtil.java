/*
 * Gates Log.i and Log.e behind isLog, which is true when the host turned logging on through
 * openLog or the sentinel file existed when the class loaded.
 */
package com.torbenix.ejoysdk.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

public class LogUtil {

	private static boolean isOpen = false;
	
	// 调试哨兵: 外部存储根目录下存在 ejoysdk.debug 文件时开启调试日志
	private static boolean isSDLog = false;
	
	private static boolean isLog = false;
	
	static {
		// Checked once only: creating or deleting the file later has no effect until the process
		// restarts, and any exception leaves isSDLog false.
		try {
			String sdStatus = Environment.getExternalStorageState();
			if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				String guard = Environment.getExternalStorageDirectory().getAbsolutePath() +
						File.separator + "ejoysdk.debug";
				File guardFile = new File(guard);
				isSDLog = guardFile.exists();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		isLog = isOpen || isSDLog;
	}
	
	public static void openLog(JSONObject args) {
		// optBoolean gives false when is_open is missing, which turns host logging off.
		isOpen = args.optBoolean("is_open");
		
		isLog = isOpen || isSDLog;
	}
	
	public static void i(String tag, String msg) {
		if (isLog) {
			Log.i(tag, msg);
		}
	}
	
	public static void i(String msg) {
		i("EjoySDK", msg);
	}
	
	public static void e(String tag, String msg) {
		if (isLog) {
			Log.e(tag, msg);
		}
	}
}
