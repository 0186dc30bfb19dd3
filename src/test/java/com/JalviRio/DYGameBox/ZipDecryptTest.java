/*
 * Unpacks small zips built on the fly into a temporary folder with ZipDecrypt.UnZip and checks the
 * files written, the name returned, that the archive is closed afterwards and that entries
 * pointing outside the folder are skipped.
 */
package com.JalviRio.DYGameBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipDecryptTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Each file entry holds its own name as content; names ending in "/" are folders and get no
	 * data. newFile fails on a second call with the same name, so each test builds one zip.
	 */
	private File zip(String... entries) throws Exception {
		File zip = temp.newFile("test.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				if (!entry.endsWith("/")) {
					out.write(entry.getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return zip;
	}

	// Linux lists this process's open files under /proc/self/fd.
	private static boolean isOpen(File file) throws Exception {
		// Each open file appears as a link whose canonical path is that file, so the archive is
		// open if any link resolves to it.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void unpacksFoldersAndFilesAndReturnsTheLastFileName() throws Exception {
		File dest = temp.newFolder("dest");
		File zip = zip("sub/", "sub/a.txt", "b.txt");
		String last = ZipDecrypt.UnZip(zip.getPath(), dest.getPath());
		// The last file entry is b.txt, which is what UnZip returns.
		assertEquals("b.txt", last);
		assertFalse("the archive stays open", isOpen(zip));
		assertEquals("sub/a.txt", new String(Files.readAllBytes(new File(dest, "sub/a.txt").toPath()),
				StandardCharsets.UTF_8));
		assertTrue(new File(dest, "b.txt").isFile());
	}

	@Test
	public void skipsEntriesThatWouldLeaveTheFolder() throws Exception {
		File dest = temp.newFolder("dest");
		String last = ZipDecrypt.UnZip(zip("a.txt", "../evil.txt", "../up/").getPath(), dest.getPath());
		// a.txt is returned because the skipped entries come after it and do not count.
		assertEquals("a.txt", last);
		// The escaping names would land in the temporary folder's root, so their absence there
		// shows they were skipped.
		assertFalse(new File(temp.getRoot(), "evil.txt").exists());
		assertFalse(new File(temp.getRoot(), "up").exists());
		assertTrue(new File(dest, "a.txt").isFile());
	}
}
