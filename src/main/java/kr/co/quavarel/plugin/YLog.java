package kr.co.quavarel.plugin;

import android.util.Log;

/**
 * Plug-in log: writes to the Android log only while YtopApi.bDebugMode is on.
 */
public class YLog {
	public static void d(String tag, String msg) {
		if (YtopApi.bDebugMode)
			Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (YtopApi.bDebugMode)
			Log.e(tag, msg);
	}
}
