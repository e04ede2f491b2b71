/*
 * Names and manages recording files in a folder under the public Movies directory, which is
 * created when the class loads. Each new file gets a prefix, a timestamp to the second and the
 * given suffix. canRecord caps a single part at 25 MiB. enforceMaxSize deletes the least recently
 * modified entries until the folder fits the size from the settings, and removes each deleted file
 * from the MediaStore too.
 */
package com.zenlafen.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.zenlafen.ClientSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordingAuthority {
	private static final String tag = RecordingAuthority.class.getSimpleName();
	
	private static final File recordingsDir = new File(
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
			"TIGER recordings");
	
	/**
	 * Columns asked of the MediaStore query; only _ID is read back.
	 */
	private static final String[] projection = new String[] {
		MediaStore.MediaColumns._ID,
	    MediaStore.MediaColumns.DATA,
	    MediaStore.Audio.AudioColumns.TITLE
	};
	
	private ClientSettings settings;
	
	static {
		recordingsDir.mkdirs();
	}
	
	public RecordingAuthority(ClientSettings settings) {
		this.settings = settings;
	}
	
	public static File newVideoFile(String suffix) {
		return newFile("broadcastVideo", suffix);
	}
	
	public static File newAudioFile(String suffix) {
		return newFile("broadcastAudio", suffix);
	}
	
	/**
	 * Names follow prefix_yyyyMMdd_HHmmss.suffix in the default locale, so two calls in the same
	 * second with the same prefix and suffix return the same file.
	 */
	public static File newFile(String filenamePrefix, String suffix) {
		final File result = recordingFile(filenamePrefix + "_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date())
				+ "." + suffix);
		Log.v(tag, "New file requested: " + result.getAbsolutePath());
		return result;
	}
	
	private static File recordingFile(String filename) {
		return new File(recordingsDir, filename);
	}
	
	public boolean canRecord(File recordingPart) {
		// A null or not yet existing part can always be recorded; an existing one only while it is
		// under the limit.
		return recordingPart == null || !recordingPart.exists() || isBelowSizeLimit(recordingPart.length());
	}
	
	public boolean isBelowSizeLimit(long recordingPartSize) {
		// The limit is 25 * 1024 * 1024 = 26214400 bytes; a part of exactly that size is not below
		// it.
		return recordingPartSize < 25 * 1024 * 1024;
	}
	
	/**
	 * Sums only the folder's direct entries, not files inside subfolders; a null listing, as for a
	 * missing folder, counts as 0.
	 */
	private long getTotalSize() {
		long totalSize = 0;
		final File[] files = recordingsDir.listFiles();
		
		if (files != null) {
			for (File file : files) {
				totalSize += file.length();
			}
		}
		
		return totalSize;
	}
	
	public void enforceMaxSize(Context context) {
		Log.v(tag, "Enforcing max size");
		final Integer maxRecordingSize = settings.getMaxRecordingSize().getValue();
		
		// maxRecordingSize is in MiB: 100 gives 104857600 bytes, computed as a long. The total is
		// recomputed after each single deletion.
		while (getTotalSize() > maxRecordingSize * 1024L * 1024) {
			// The folder is listed again on each pass because the previous pass deleted an entry.
			final File[] allFiles = recordingsDir.listFiles();
			
			// A null or empty listing also makes getTotalSize 0, so the loop ends at its next
			// check.
			if (allFiles != null && allFiles.length > 0) {
				File oldestFile = allFiles[0];
				
				for (File file : allFiles) {
					// An entry with an unknown time (0) is never picked as older, yet allFiles[0]
					// starts as the candidate whatever its time.
					if (file.lastModified() != 0
							&& file.lastModified() < oldestFile.lastModified()) {
						oldestFile = file;
					}
				}
				
				Log.v(tag, "Deleting old file: " + oldestFile.getAbsolutePath());
				// An entry that cannot be deleted, such as a folder that holds files, ends the
				// trimming, which would otherwise pick it again and again.
				if (!oldestFile.delete()) {
					break;
				}
				// Runs only once the file itself has been deleted.
				deleteFromMediaStore(new String[] { oldestFile.getAbsolutePath() }, context);
			}
		}
	}
	
	/**
	 * Finds the MediaStore rows whose data column matches any of the given paths and deletes each
	 * one by its id; a null or empty array does nothing.
	 */
	public static void deleteFromMediaStore(String[] paths, Context context) {
		if (paths == null || paths.length == 0) {
			return;
		}
		
		String select = "";

		// One "_data=?" clause per path, joined with OR
		for (String i : paths) {
			if (!select.equals("")) {
				select += " OR ";
			}
			select += MediaStore.Audio.Media.DATA + "=?";
		}
		
		// The files collection holds the video recordings as well as the audio ones.
		Uri uri = MediaStore.Files.getContentUri("external");
		// The paths fill the "?" marks in order: three paths give "_data=? OR _data=? OR _data=?".
		Cursor ca = context.getContentResolver().query(uri, projection, select, paths, null);
		ca.moveToFirst();
		
		// On an empty result the cursor is already after the last row, so nothing is deleted.
		while (!ca.isAfterLast()) {
			int id = ca.getInt(ca.getColumnIndex(MediaStore.MediaColumns._ID));
			uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
			context.getContentResolver().delete(uri, null, null);
			ca.moveToNext();
		}
		
		ca.close();
	}
}
