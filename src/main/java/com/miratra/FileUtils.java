package com.miratra;

import java.io.File;

public class FileUtils {
	// delete a file if it exists; true when it is gone
	public static boolean deleteFile(String path) {
		File file = new File(path);
		return !file.exists() || file.delete();
	}

	// the last part of a path, e.g. "a/b/c.amr" gives "c.amr"
	public static String getFileName(String path) {
		return new File(path).getName();
	}
}
