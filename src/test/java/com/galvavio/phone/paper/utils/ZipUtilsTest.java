/*
 * Builds issue archives in memory with ZipOutputStream and unpacks them with ZipUtils.unZipFile
 * into a folder that doesn't exist yet, checking that nested folders are created, that an entry
 * naming a parent folder stays out, and that a truncated archive throws.
 */
package com.galvavio.phone.paper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An issue zip unpacked into its folder; entries that would land outside it are skipped, a damaged one fails. */
public class ZipUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unpacksIssueLayoutAndSkipsEscapingEntries() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : new String[] { "json/data.json", "json/page/p1.json", "page/p1.jpg", "html/s/n1.html", "../evil.txt" }) {
			zip.putNextEntry(new ZipEntry(name));
			// Each entry's content is its own name, so reading a file back shows which entry
			// landed there.
			zip.write(name.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		zip.close();
		File zipFile = tmp.newFile("issue.zip");
		Files.write(zipFile.toPath(), bytes.toByteArray());
		File dir = new File(tmp.getRoot(), "issue");

		ZipUtils.unZipFile(zipFile, dir.getAbsolutePath());

		assertEquals("html/s/n1.html", new String(Files.readAllBytes(new File(dir, "html/s/n1.html").toPath()), StandardCharsets.UTF_8));
		assertEquals("json/page/p1.json", IOUtils.readString(new File(dir, "json/page/p1.json"), "utf-8"));
		// ../evil.txt would resolve to the temporary root beside the issue folder, where no such
		// file may appear.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test
	public void archiveCutShortFails() throws Exception {
		byte[] page = new byte[8192];
		// Seeded random bytes are the same on every run and barely compress, so the stored entry
		// stays about 8 KiB and cutting the archive in half falls inside its data.
		new Random(1).nextBytes(page);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("page/p1.jpg"));
		zip.write(page);
		zip.close();
		File zipFile = tmp.newFile("issue.zip");
		Files.write(zipFile.toPath(), Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2));
		try {
			ZipUtils.unZipFile(zipFile, new File(tmp.getRoot(), "issue").getAbsolutePath());
			fail("a damaged archive was unpacked as if whole");
		} catch (IOException expected) {
		}
	}
}
