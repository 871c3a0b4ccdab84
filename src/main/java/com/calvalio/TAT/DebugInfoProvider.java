/*
 * Exposes one text file in the cache directory through a content provider. getDebugInfoPath gives
 * callers the absolute path to write to, and openFile hands that same file out as a read-only
 * descriptor. Query, insert, update, delete and getType do nothing and return null or zero.
 */
package com.calvalio.TAT;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class DebugInfoProvider extends ContentProvider {
	/**
	 * Returns null when the context reports no cache directory, so callers must check the result
	 * before writing.
	 */
	public static String getDebugInfoPath(Context context) {
		if (context.getCacheDir() != null)
			return context.getCacheDir().getAbsolutePath() + "/Debugging_info.txt";

		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File privateDir = getContext().getCacheDir();
		// The leading slash in the child name still resolves inside the cache directory, so this
		// is the file getDebugInfoPath names.
		File privateFile = new File(privateDir, "/Debugging_info.txt");
		return ParcelFileDescriptor.open(privateFile, ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
