/*
 * Creates a FileLogger folder under external storage once, when the class first loads.
 */
package com.zenlafen.util;

import android.os.Environment;

import java.io.File;

public class FileLogger {
	private static final File logDir = new File(Environment.getExternalStorageDirectory(), "FileLogger");
	
	static {
		logDir.mkdir();
	}
	
}
