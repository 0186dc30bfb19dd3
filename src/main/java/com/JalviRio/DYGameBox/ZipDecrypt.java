/*
 * Extracts every entry of a zip archive into a destination folder, skipping any entry whose
 * canonical path falls outside that folder. Directory entries create one folder level each. It
 * returns the name of the last file entry opened, or an empty string. Errors are printed, not
 * thrown, and files extracted so far stay on disk.
 */
package com.JalviRio.DYGameBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipDecrypt {
	public static String UnZip(String zipFileName, String destPath) {
		String fileName = "";
		ZipFile zf = null;
		try {
			byte[] buffer = new byte[1024];
			zf = new ZipFile(zipFileName);
			File destDir = new File(destPath);
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries
					.hasMoreElements();) {
				ZipEntry ze = entries.nextElement();
				if (ze.isDirectory()) {
					File file = new File(destPath + "/" + ze.getName());
					if (!isInside(destDir, file)) {
						continue;
					}
					if (!file.exists()) {
						// Only one level is created; a file entry whose parent folder is missing
						// fails to open.
						file.mkdir();
					}
					continue;
				}

				File file = new File(destPath + "/" + ze.getName());
				if (!isInside(destDir, file)) {
					continue;
				}
				InputStream inputStream = zf.getInputStream(ze);
				fileName = ze.getName();
				// Any exception here jumps to the outer catch, so all later entries are skipped.
				OutputStream out = new FileOutputStream(file);
				try {
					while (true) {
						int realLength = inputStream.read(buffer);
						if (realLength == -1) {
							break;
						}
						out.write(buffer, 0, realLength);
					}
				} finally {
					inputStream.close();
					out.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the archive also closes any entry stream still open.
			try {
				if (zf != null) {
					zf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fileName;
	}

	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath)
				|| filePath.startsWith(basePath.endsWith(File.separator) ? basePath
						: basePath + File.separator);
	}
}
