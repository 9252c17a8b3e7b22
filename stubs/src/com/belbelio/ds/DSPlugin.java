/*
 * Stand-in for the maker's IDE core, which cannot be had here: only the members
 * that com.belbelio.newsfeed calls.
 */
package com.belbelio.ds;

public class DSPlugin {
	private static final DSPlugin instance = new DSPlugin();
	private final DistributionInformation distributionInformation = new DistributionInformation();

	public static DSPlugin getInstance() {
		return instance;
	}

	public DistributionInformation getDistributionInformation() {
		return distributionInformation;
	}
}
