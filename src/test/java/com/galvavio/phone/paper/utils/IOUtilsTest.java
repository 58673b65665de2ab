/*
 * Counts this process's open file descriptors through /proc/self/fd, so it runs only on Linux-like
 * systems, and checks that fifty empty writes truncate the file and don't each leave a descriptor
 * open.
 */
package com.galvavio.phone.paper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Writing cache files. */
public class IOUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void emptyContentEmptiesTheFileAndReleasesIt() throws Exception {
		File file = tmp.newFile("cache.json");
		// The first write leaves two bytes, so a length of 0 afterwards proves the empty writes
		// truncate.
		IOUtils.writeByte(file, new byte[] { 1, 2 });
		int before = openFiles();
		for (int i = 0; i < 50; i++) {
			IOUtils.writeByte(file, new byte[0]);
		}
		assertEquals(0, file.length());
		assertTrue(openFiles() < before + 50);
	}
}
