/*
 * Builds the target from the kind's folder and the URL's last path segment, downloads into a
 * sibling .part file and renames it into place; errors are printed rather than thrown, so a caller
 * gets no signal of failure.
 */
package com.norvabex.androidsdk.Utilities;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads media (the "VIDEO" kind) into a folder of its own under the app's files.
 */
public class FileUtilities {

	public static File getDirectoryLocation(Context context, String kind) {
		return SDCardUtils.getFolder(context, kind);
	}

	/**
	 * The last path segment of the URL, without its query.
	 */
	public static String getFileNameFromURL(String url) {
		// Example: "a/b/clip.mp4?x=1#t" is cut at the first ? or # to "a/b/clip.mp4", and the text
		// after the last slash gives "clip.mp4".
		String path = url.split("[?#]")[0];
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Downloads into a temporary file that is renamed to its name only when complete, so a file
	 * under that name is always whole; a failure is only printed.
	 */
	public static void downloadAndSaveFile(String url, String kind, Context context) {
		File file = new File(getDirectoryLocation(context, kind), getFileNameFromURL(url));
		File temp = new File(file.getPath() + ".part");
		try {
			InputStream is = new URL(url).openStream();
			try {
				Files.copy(is, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				is.close();
			}
			// When the rename fails, the partial copy is removed and any earlier file of that name
			// is left as it was.
			if (!temp.renameTo(file))
				temp.delete();
		} catch (Exception e) {
			temp.delete();
			e.printStackTrace();
		}
	}
}
