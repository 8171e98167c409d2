package com.miratra;

import java.io.File;

/**
 * A local file to upload. getDirectory ends with a separator, so the resume record's path is
 * getDirectory() + getName() + ".brk".
 */
public class UploadFile {
	private String filePath;

	public UploadFile(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getDirectory() {
		String parent = new File(filePath).getAbsoluteFile().getParent();
		return parent.endsWith(File.separator) ? parent : parent + File.separator;
	}

	public String getName() {
		return FileUtils.getFileName(filePath);
	}
}
