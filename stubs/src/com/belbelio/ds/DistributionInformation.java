/*
 * Stand-in for the maker's IDE core, which cannot be had here: only the members
 * that com.belbelio.newsfeed calls.
 */
package com.belbelio.ds;

import java.io.File;

public class DistributionInformation {
	private static final String USER_CONFIG_DIR = ".belbelio-ds";

	/**
	 * @return the IDE's per-user configuration folder, below the user's home
	 */
	public File getUserConfigDir() {
		return new File(System.getProperty("user.home"), USER_CONFIG_DIR);
	}
}
