/*
 * Callback that AggregatedFeed runs on the fetching thread after a feed has changed.
 */
package com.belbelio.newsfeed.rss;

public interface IFeedFetchedListener {
	void onFeedFetched();
}
