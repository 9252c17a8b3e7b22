/*
 * Tests an aggregated feed that merges several RSS URLs, caches what it fetched in a folder, and
 * notifies listeners after fetches. It also shows a static fallback while no fetched feed has
 * entries, and logs unreadable feeds. Each refetch runs in the background and calls back when it
 * is done, so the tests wait for that callback while pumping events.
 */
package com.belbelio.newsfeed.rss;

import static org.junit.jupiter.api.Assertions.*;

import com.belbelio.newsfeed.Feeds;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AggregatedFeedTest {
	@TempDir
	File dir;

	private static List<String> titles(AggregatedFeed feed) {
		return feed.getEntries().stream().map(SyndEntry::getTitle).toList();
	}

	/**
	 * The latch is counted down by the completion callback passed to refetch; waitFor pumps events
	 * until then and fails after 20 seconds.
	 */
	private static void refetchAndWait(AggregatedFeed feed) {
		CountDownLatch done = new CountDownLatch(1);
		feed.refetch(done::countDown);
		Feeds.waitFor(() -> done.getCount() == 0);
	}

	@Test
	public void refetchMergesNewestFirstTellsListenersAndCaches() throws Exception {
		String a = Feeds.write(new File(dir, "a.xml"), Feeds.item("a0", 0), Feeds.item("a2", 2));
		// The days interleave across the two files, so the merge must sort by date to give b3, a2,
		// b1, a0.
		String b = Feeds.write(new File(dir, "b.xml"), Feeds.item("b1", 1), Feeds.item("b3", 3));
		AggregatedFeed feed = new AggregatedFeed(dir);
		feed.addFeed(a);
		feed.addFeed(b);
		AtomicInteger told = new AtomicInteger();
		feed.addFeedFetchedListener(told::incrementAndGet);

		refetchAndWait(feed);
		assertEquals(List.of("b3", "a2", "b1", "a0"), titles(feed));
		// Two notifications on the first fetch of the two feeds; a refetch that finds nothing
		// changed notifies nobody.
		assertEquals(2, told.get());
		refetchAndWait(feed);
		assertEquals(2, told.get(), "nothing changed");

		new File(dir, "a.xml").delete();
		new File(dir, "b.xml").delete();
		// A new instance on the same folder lists the entries without any fetch, with the source
		// files gone, so they come from the cache the first instance wrote.
		AggregatedFeed cached = new AggregatedFeed(dir);
		cached.addFeed(a);
		cached.addFeed(b);
		assertEquals(List.of("b3", "a2", "b1", "a0"), titles(cached));
	}

	@Test
	public void listenerMayWaitForAThreadThatAddsAListener() throws Exception {
		AggregatedFeed feed = new AggregatedFeed(dir);
		feed.addFeed(Feeds.write(new File(dir, "news.xml"), Feeds.item("news", 0)));
		// Passes only if adding a listener from another thread can finish while listeners are
		// being notified; otherwise join never returns and refetchAndWait times out.
		feed.addFeedFetchedListener(() -> {
			// as a listener does that waits for the UI thread while that adds a listener of its own
			Thread adding = new Thread(() -> feed.addFeedFetchedListener(() -> {}));
			adding.start();
			try {
				adding.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		refetchAndWait(feed);
	}

	@Test
	public void staticFeedIsShownOnlyWhileNoFetchedFeedHasEntries() throws Exception {
		SyndFeed fallback = new SyndFeedImpl();
		fallback.setTitle("static");
		SyndEntry entry = new SyndEntryImpl();
		entry.setTitle("fallback");
		fallback.setEntries(List.of(entry));
		AggregatedFeed feed = new AggregatedFeed(dir);
		feed.addStaticFeed(fallback);
		// A feed with no items: the fetch succeeds but brings no entries.
		feed.addFeed(Feeds.write(new File(dir, "news.xml")));
		assertEquals("static", feed.getTitle());

		refetchAndWait(feed);
		// The fetched feed is empty, so the entries stay the fallback, while the title and
		// description already come from the fetched channel.
		assertEquals(List.of("fallback"), titles(feed));
		assertEquals("news.xml", feed.getTitle());
		assertEquals("Test feed", feed.getDescription());

		Feeds.write(new File(dir, "news.xml"), Feeds.item("news", 0));
		refetchAndWait(feed);
		assertEquals(List.of("news"), titles(feed));
	}

	@Test
	public void unreadableFeedIsLoggedAndLeavesTheOthersAlone() throws Exception {
		String missing = new File(dir, "missing.xml").toURI().toString();
		AggregatedFeed feed = new AggregatedFeed(dir);
		feed.addFeed(missing);
		feed.addFeed(Feeds.write(new File(dir, "ok.xml"), Feeds.item("ok", 0)));

		// The missing URL is logged, and the readable feed's entry still arrives.
		Feeds.waitForLog(() -> refetchAndWait(feed), "Unable to read the news feed " + missing);
		assertEquals(List.of("ok"), titles(feed));

		new File(dir, "ok.xml").delete();
		// With ok.xml deleted, this fetch fails for both feeds.
		refetchAndWait(feed);
		assertEquals(List.of("ok"), titles(feed), "a failed fetch keeps the news fetched before");
	}
}
