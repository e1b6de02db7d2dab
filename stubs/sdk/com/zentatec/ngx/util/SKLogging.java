package com.zentatec.ngx.util;

import android.util.Log;

// Stand-in for the map SDK: logs to android.util.Log.
public final class SKLogging {
	private SKLogging() {
	}

	public static void writeLog(String tag, String message, int level) {
		Log.d(tag, message);
	}
}
