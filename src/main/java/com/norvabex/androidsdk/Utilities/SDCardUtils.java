/*
 * Every read and write goes through getFile, which goes through getFolder, so a kind's folder
 * exists before any file in it is touched. Folders sit under the external files root, or under the
 * internal files root when there is no external one.
 */
package com.norvabex.androidsdk.Utilities;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Files kept by the SDK under the app's external files directory (internal storage when there is
 * none), one folder per kind: dir names such as "GET_JSON_DIR" or "SUBMIT_JSON_DIR".
 */
public class SDCardUtils {

	/**
	 * The folder dir, created when missing.
	 */
	static File getFolder(Context context, String dir) {
		File root = context.getExternalFilesDir(null);
		if (root == null)
			root = context.getFilesDir();
		File folder = new File(root, dir);
		if (!folder.exists())
			folder.mkdirs();
		return folder;
	}

	/**
	 * The file dir/name, creating the folder when missing.
	 */
	public static File getFile(Context context, String dir, String name) {
		return new File(getFolder(context, dir), name);
	}

	/**
	 * Writes text as UTF-8, replacing the file; a failure is only printed.
	 */
	public static void saveToSdcard(Context context, String text, String dir, String name) {
		try {
			Files.write(getFile(context, dir, name).toPath(), text.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws an IOException when the file is not there.
	 */
	public static String readAsText(Context context, String dir, String name) throws IOException {
		return new String(Files.readAllBytes(getFile(context, dir, name).toPath()), "UTF-8");
	}

	public static void copyFile(File src, File dst) throws IOException {
		// REPLACE_EXISTING overwrites dst; without it an existing target would raise
		// FileAlreadyExistsException.
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
