/*
 * Checks that a check timestamp with a 1000 ms interval keeps its stamp in a file in the given
 * folder, that expiry is counted from the stamp, and that an unreadable or unwritable file counts
 * as never stamped.
 */
package com.belbelio.newsfeed.expiry;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PersistantCheckTimestampTest {
	@TempDir
	File dir;

	@Test
	public void stampSurvivesIntoANewInstance() {
		CheckTimestamp first = new PersistantCheckTimestamp(dir, 1000);
		assertTrue(first.hasExpired(5000));
		assertTrue(first.stamp(5000));
		assertFalse(first.hasExpired(5500));

		CheckTimestamp second = new PersistantCheckTimestamp(dir, 1000);
		// A new instance reads the stamp from the file: 5000 + 1000 - 5400 leaves 600.
		assertEquals(600, second.remaining(5400));
		assertFalse(second.hasExpired(6000));
		// Expiry is strict, so at exactly 6000 the stamp still holds.
		assertTrue(second.hasExpired(6001));
	}

	@Test
	public void unreadableOrUnwritableFileCountsAsNeverStamped() throws IOException {
		Files.writeString(new File(dir, "timestamp").toPath(), "not a number");
		// The unreadable content counts as a stamp of 0: 0 + 1000 - 5000 gives -4000.
		assertEquals(-4000, new PersistantCheckTimestamp(dir, 1000).remaining(5000));

		CheckTimestamp nowhere = new PersistantCheckTimestamp(new File(dir, "missing"), 1000);
		// The folder does not exist, so stamp reports failure and the timestamp stays expired.
		assertFalse(nowhere.stamp(5000));
		assertTrue(nowhere.hasExpired(5000));
	}
}
