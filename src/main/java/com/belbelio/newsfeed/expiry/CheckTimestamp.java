/*
 * Contract for a stamped time that expires a fixed number of milliseconds after it was stamped.
 */
package com.belbelio.newsfeed.expiry;

public interface CheckTimestamp {

	boolean hasExpired(long millisecondTime);
	boolean stamp(long millisecondTime);
	long remaining(long millisecondTime);
	long interval();

}
