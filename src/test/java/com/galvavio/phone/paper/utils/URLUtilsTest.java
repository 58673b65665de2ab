/*
 * Starts the shared local server so that requests for the app's host are proxied to it, then saves
 * one missing and one present server file into a temporary file with URLUtils.writeToFile.
 */
package com.galvavio.phone.paper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvavio.phone.paper.Device;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Saving what the news server sends into a file. */
public class URLUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void errorAnswerFailsAndKeepsTheFile() throws Exception {
		Device.server();
		File file = tmp.newFile("home.json");
		// Prefilled with "old" so that the check after the failed request can see the file was
		// left untouched.
		Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		try {
			URLUtils.writeToFile(file, "http://wireless.paper.example/aphone/missing.json");
			fail("a 404 answer was taken as the file");
		} catch (IOException expected) {
		}
		assertEquals("old", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		URLUtils.writeToFile(file, "http://wireless.paper.example/aphone/home.json");
		// A successful save copies the server's file exactly, compared here as UTF-8 text.
		assertEquals(Device.read("home.json"), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}
}
