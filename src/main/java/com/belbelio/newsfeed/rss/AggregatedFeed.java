/*
 * Merges several syndication feeds, keyed by URI, into one date-ordered entry list, with static
 * feeds as a fallback. addFeed registers a URI and loads any cached copy from disk. refetch starts
 * one daemon thread per URI; each thread downloads the feed, stores it when it is non-null, caches
 * it if it changed and notifies listeners. A counter of running fetches, guarded by this object's
 * monitor, lets refetch's callback wait until all fetches finish.
 */
package com.belbelio.newsfeed.rss;

import com.belbelio.newsfeed.Activator;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.SyndFeedOutput;
import com.sun.syndication.io.XmlReader;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AggregatedFeed  {

	/**
	 * Values may be null, because addFeed stores null when no cache file exists; every reader
	 * checks each value.
	 */
	private Map<URI, SyndFeed> feeds = Collections.synchronizedMap(new HashMap<URI,SyndFeed>());
	private List<SyndFeed> staticFeeds = new ArrayList<SyndFeed>();
	private String title = null;
	private String description = null;
	/**
	 * Number of fetch threads started but not yet finished. It changes only through increment and
	 * decrement.
	 */
	private int count;
	private Set<IFeedFetchedListener> feedFetchedListeners =
		Collections.synchronizedSet(new HashSet<IFeedFetchedListener>());
	private final File base;

	public AggregatedFeed(File base) {
		this.base = new File(base, "feeds");
	}

	public void addFeed(String feedUrl) throws MalformedURLException, URISyntaxException {
		URL url = new URL(feedUrl);
		File cached = getCacheFile(url);
		SyndFeed feed = null;
		// Only the cached copy is read here; the network fetch happens in refetch.
		if (cached.exists()) {
			feed =  fetch(cached.toURI().toURL());
		}
		feeds.put(url.toURI(), feed);
	}

	public void refetch(final Runnable callback) {
		// Holding the map's lock keeps the key set stable while threads are started. Their get and
		// put calls lock the same map, so they block until this loop ends.
		synchronized(feeds) {
			for(URI uri : feeds.keySet()) {
				try {
					fetchFeed(uri.toURL());
				} catch (MalformedURLException e) {
				}
			}
		}
		if (callback != null) {
			// The callback runs on a new thread once the pending-fetch count reaches zero, so
			// refetch itself returns at once.
			new Thread(new Runnable() {
				@Override
				public void run() {
					waitUntilZero();
					callback.run();
				}
			}).start();
		}
	}

	public void addFeedFetchedListener(IFeedFetchedListener listener) {
		feedFetchedListeners.add(listener);
	}

	private void fireFeedFetchedListeners() {
		// on a copy: a listener that waits for the UI thread must not lock out a listener added there
		for(IFeedFetchedListener fl : feedFetchedListeners.toArray(new IFeedFetchedListener[0])) {
			fl.onFeedFetched();
		}
	}

	public void removeFeedFetchedListener(IFeedFetchedListener listener) {
		feedFetchedListeners.remove(listener);
	}

	public void addStaticFeed(SyndFeed feed) {
		staticFeeds.add(feed);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTitle() {
		if (title != null) return title;
		synchronized(feeds) {
			for(SyndFeed feed : feeds.values()) {
				if (feed != null && feed.getTitle() != null) {
					return feed.getTitle();
				}
			}
			for(SyndFeed staticFeed : staticFeeds) {
				if (staticFeed.getTitle() != null) {
					return staticFeed.getTitle();
				}
			}
		}
		return null;
	}

	public String getDescription() {
		if (description != null) return description;
		synchronized(feeds) {
			for(SyndFeed feed : feeds.values()) {
				if (feed != null && feed.getDescription() != null) {
					return feed.getDescription();
				}
			}
			for(SyndFeed staticFeed : staticFeeds) {
				if (staticFeed.getDescription() != null) {
					return staticFeed.getDescription();
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public List<SyndEntry> getEntries() {
		// Entries are ordered newest first, by updated date or else published date. Entries with
		// no date come first, and entries with equal dates are ordered by toString.
		Set<SyndEntry> result = new TreeSet<SyndEntry>(new Comparator<SyndEntry>() {

			@Override
			public int compare(SyndEntry o1, SyndEntry o2) {
				Date d1 = (o1.getUpdatedDate() == null) ? o1.getPublishedDate() : o1.getUpdatedDate();
				Date d2 = (o2.getUpdatedDate() == null) ? o2.getPublishedDate() : o2.getUpdatedDate();
				// Returning 0 makes the TreeSet drop an entry equal to one already added, so an
				// entry present in two feeds appears once.
				if (o1.equals(o2)) {
					return 0;
				} else if (d1 == d2 || (d1 != null && d1.equals(d2))) {
					return o1.toString().compareTo(o2.toString());
				}
				else {
					if (d1 == null) {
						return -1;
					}
					if (d2 == null) {
						return 1;
					}
					int cmp = -d1.compareTo(d2);
					if (cmp == 0) {
						return -1;
					}
					return cmp;
				}
			}
		});
		synchronized(feeds) {
			for(SyndFeed feed : feeds.values()) {
				if (feed != null) {
					result.addAll(feed.getEntries());
				}
			}
		}
		// Static entries appear only when no fetched feed contributed an entry.
		if (result.isEmpty()) {
			for (SyndFeed feed : staticFeeds) {
				result.addAll(feed.getEntries());
			}
		}
		return new ArrayList<SyndEntry>(result);
	}


	private void fetchFeed(final URL url) {
		// Each fetch runs on its own daemon thread so it does not keep the JVM alive. increment
		// runs before start, so the count is already raised when waitUntilZero checks it.
		Thread fetchFeed = new Thread("RSS fetcher for " + url) {
			public void run() {
				try {
					SyndFeed sfNew = fetch(url);
					SyndFeed sfOld = feeds.get(url.toURI());
					if (sfNew != null)
						feeds.put(url.toURI(), sfNew);
					// A failed fetch returns null and keeps the old feed. SyndFeed equality
					// between the new and old feed decides whether to rewrite the cache and notify
					// listeners.
					boolean changed = sfNew != null
					&& (sfOld == null || !sfNew.equals(sfOld)); 
					if (changed) {
						cacheFeed(url, sfNew);
						fireFeedFetchedListeners();
					}
				} catch (URISyntaxException e) {
				} finally {
					// This sits in finally so the count drops even when the fetch throws, which
					// lets waitUntilZero return.
					decrement();
				}
			}
		};
		fetchFeed.setDaemon(true);
		increment();
		fetchFeed.start();
	}

	private SyndFeed fetch(URL url) {
		SyndFeedInput input = new SyndFeedInput();
		try (XmlReader reader = new XmlReader(url)) {
			return input.build(reader);
		} catch (Exception e) {
			Activator.logError(Messages.getString("AggregatedFeed.readError", url), e); //$NON-NLS-1$
		}
		return null;
	}

	private synchronized void increment() {
		count ++;
		notifyAll();
	}

	private synchronized void decrement() {
		if (count > 0) {
			count--;
		}
		notifyAll();
	}

	private synchronized void waitUntilZero() {
		try {
			while(count > 0) {
				wait();
			}
		} catch (InterruptedException ie) {}
	}

	private @NonNull
	File getCacheFile(URL url) {
		if (!base.exists()) {
			if (!base.mkdirs()) {
				Activator.logInfo(MessageFormat.format("Unable to create cache directory {0}", base.getAbsolutePath()));
			}
		}
		StringBuilder cached = new StringBuilder(100);
		cached.append(url.getHost());

		// The cache name is the host plus the path with each slash turned into '#'; host h with
		// path /a/b/ gives h#a#b#.
		cached.append(url.getPath().replace("/", "#")); //$NON-NLS-1$ //$NON-NLS-2$

		return new File(base, cached.toString());
	}

	private void cacheFeed(URL url, SyndFeed feed) {
		SyndFeedOutput output = new SyndFeedOutput();
		try {
			output.output(feed, getCacheFile(url));
		} catch (IOException ioe) {
			Activator.logError(ioe);
		} catch (FeedException fe) {
			Activator.logError(fe);
		}
	}


}
