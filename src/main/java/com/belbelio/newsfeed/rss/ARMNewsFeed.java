/*
 * A single process-wide aggregated feed built from a fixed list of feed addresses and cached under
 * Activator's cache base directory. It also holds a one-entry fallback feed whose text says no
 * feeds are available. AggregatedFeed returns static entries only when no fetched or cached feed
 * yields any entry, so the fallback shows only in that case. getInstance is synchronized so that
 * concurrent first calls still create one instance.
 */
package com.belbelio.newsfeed.rss;

import com.belbelio.newsfeed.Activator;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ARMNewsFeed extends AggregatedFeed {

	private static final String[] FEEDS = {
	"http://forums.vendor.example/index.php?/rss/blog/", };

	private static ARMNewsFeed instance;

	public synchronized
			static ARMNewsFeed getInstance() {
		if (instance == null) {
			instance = new ARMNewsFeed();
		}
		return instance;
	}

	private ARMNewsFeed() {
		super(Activator.getCacheBaseDirectory());
		// An address that fails to parse is skipped silently, so one bad entry in FEEDS does not
		// stop construction.
		for (final String feed : FEEDS)
			try {
				addFeed(feed);
			} catch (final Exception e) {}
		addStaticFeed(getFallbackFeed());
		// A title set here takes precedence over any title found in the fetched feeds.
		setTitle(Messages.getString("ARMNewsFeed.armNews"));
	}

	private static SyndFeed getFallbackFeed() {
		final SyndFeed feed = new SyndFeedImpl();
		feed.setTitle(Messages.getString("ARMNewsFeed.armNews"));
		feed.setDescription(Messages.getString("ARMNewsFeed.noFeedsAvailable"));

		final List<SyndEntry> entries = new ArrayList<SyndEntry>();
		final SyndEntry entry = new SyndEntryImpl();

		entry.setTitle(Messages.getString("ARMNewsFeed.armNews"));
		entry.setLink("http://www.vendor.example");
		entry.setPublishedDate(new Date());
		final SyndContent description = new SyndContentImpl();
		description.setType("text/plain");
		description.setValue(Messages.getString("ARMNewsFeed.noFeedsAvailable"));
		entry.setDescription(description);
		entries.add(entry);
		feed.setEntries(entries);
		return feed;
	}
}
