package com.altero.pugpig.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Writes to the Android log and keeps the most recent lines for the app's log screen.
 */
public class PPLog {
	private static final String TAG = "Pugpig";
	private static final int KEPT_LINES = 500;
	private static final ArrayDeque<String> recentLines = new ArrayDeque<>();

	public static void Log(String format, Object... args) {
		String line = args.length == 0 ? format : PPStringUtils.machineFormat(format, args);
		Log.i(TAG, line);
		synchronized (recentLines) {
			if (recentLines.size() == KEPT_LINES)
				recentLines.removeFirst();
			recentLines.addLast(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line);
		}
	}

	/**
	 * The kept lines, oldest first.
	 */
	public static ArrayList<String> recentLines() {
		synchronized (recentLines) {
			return new ArrayList<>(recentLines);
		}
	}
}
