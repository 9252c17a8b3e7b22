/*
 * Keeps a last-check time in milliseconds in a file named timestamp under a given directory, and
 * reports whether a fixed interval has passed since then. The constructor loads the stored value
 * once. stamp writes the file before it updates memory, so the in-memory time changes only when
 * the write succeeds.
 */
package com.belbelio.newsfeed.expiry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class PersistantCheckTimestamp implements CheckTimestamp {

	private static final String FILENAME = "timestamp";
	private final File file;
	private long timestamp;
	private final long interval;

	public PersistantCheckTimestamp(File base, long interval) {
		this.file = new File(base, FILENAME);
		this.interval = interval;
		read();
	}

	@Override
	public boolean hasExpired(long millisecondTime) {
		// The test is strictly later: with timestamp 1000 and interval 500, time 1500 has not
		// expired but 1501 has.
		if (timestamp + interval < millisecondTime) return true;
		return false;
	}

	@Override
	public boolean stamp(long millisecondTime) {
		final boolean result = write(millisecondTime);
		if (result)
			timestamp = millisecondTime;
		return result;
	}

	@Override
	public long remaining(long millisecondTime) {
		return timestamp + interval - millisecondTime;
	}

	@Override
	public long interval() {
		return interval;
	}

	private void read() {
		// A missing, empty or non-numeric file leaves timestamp at 0, so hasExpired is true for
		// any time later than the interval.
		if (!file.exists()) return;
		try {
			final BufferedReader r = new BufferedReader(new FileReader(file));
			try {
				String in = r.readLine();
				if (in != null) {
					timestamp = Long.parseLong(in);
				}
			} finally {
				r.close();
			}
		} catch (NumberFormatException | IOException ex) {

		}
	}

	private boolean write(long timestamp) {
		try {
			final PrintWriter w = new PrintWriter(file);
			try {
				w.print(timestamp);
				w.flush();
			} finally {
				w.close();
			}
			return !w.checkError();
		} catch (IOException ioe) {
			return false;
		}
	}

}
