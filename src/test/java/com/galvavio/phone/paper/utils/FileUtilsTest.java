/*
 * Builds an issue folder holding a file and a symbolic link to a folder outside it, deletes the
 * issue folder, and checks that it is gone while the linked folder's file survives, so deletion
 * removes links without following them. It needs a file system that allows symbolic links.
 */
package com.galvavio.phone.paper.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Deleting a downloaded issue's folder. */
public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deletingAFolderLeavesWhatItsLinksPointAt() throws Exception {
		File outside = tmp.newFolder("outside");
		File kept = new File(outside, "kept.txt");
		Files.write(kept.toPath(), new byte[] { 1 });
		File issue = tmp.newFolder("issue");
		Files.write(new File(issue, "page.png").toPath(), new byte[] { 2 });
		Files.createSymbolicLink(new File(issue, "link").toPath(), outside.toPath());

		FileUtils.deleteFile(issue);

		assertFalse(issue.exists());
		assertTrue(kept.exists());
	}
}
