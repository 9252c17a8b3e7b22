/*
 * Supplies the ARMNewsFeed to the welcome page in two ways: as HTML text written to a PrintWriter,
 * or as an SWT FeedWidget built inside a form Composite. The HTML path builds its markup from the
 * shared feed and caches it under a lock. A listener clears that cache and asks the site to reflow
 * whenever the feed is fetched, so the next request renders fresh content. The widget path
 * registers a separate listener that posts a reflow to the UI thread.
 */
package com.belbelio.newsfeed;

import com.belbelio.newsfeed.rss.ARMNewsFeed;
import com.belbelio.newsfeed.rss.AggregatedFeed;
import com.belbelio.newsfeed.rss.FeedWidget;
import com.belbelio.newsfeed.rss.IFeedFetchedListener;
import com.sun.syndication.feed.synd.SyndEntry;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.intro.config.IIntroContentProvider;
import org.eclipse.ui.intro.config.IIntroContentProviderSite;

@SuppressWarnings("restriction")
public class ARMNewsContentProvider implements IIntroContentProvider {
	
	private static final boolean SHOW_TITLE = true;
	/**
	 * Caps the entries shown: the HTML loop stops after this many items, and the widget receives
	 * the same limit.
	 */
	private static final int MAX_ITEMS = 8;
	
	
	private FeedWidget renderedFeed;
	private IIntroContentProviderSite site;
	private AggregatedFeed feed; 
	/**
	 * A null value means the markup must be rebuilt on the next request. It is only read or
	 * written while holding renderedHTMLLock.
	 */
	private String renderedHTML = null;
	private Object renderedHTMLLock = new Object();
	private IFeedFetchedListener reflowListener = null;
	private IFeedFetchedListener renderListener = null;
	
	public ARMNewsContentProvider() {
	}
	
	/*  Setup ContentProvider stuff */
	@Override
	public void init(IIntroContentProviderSite site) {
		this.site = site;
	}
	
	@Override
	public void dispose() {
		this.feed.removeFeedFetchedListener(reflowListener);
		this.feed.removeFeedFetchedListener(renderListener);
		if (this.renderedFeed != null)
			this.renderedFeed.dispose();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void createContent(String id, PrintWriter out) {
		createFeed();
		
		// Holding the lock keeps onFeedFetched from clearing the cache between the null check and
		// the assignment, so stale markup is never stored after a clear.
		synchronized (renderedHTMLLock) {
			if (renderedHTML == null) {
				renderedHTML = renderFeedToHTML(feed);
			}
			out.println(renderedHTML);
		}
	}
	
	/*  ARM News specific stuff */
	@Override
	public void createContent(String id, final Composite parent, FormToolkit toolkit) {
		if (this.feed == null)
			this.feed = ARMNewsFeed.getInstance();
		
		// The listener is created once and then kept, so later calls hand the same object to the
		// feed. It reflows through asyncExec because the fetch callback is not assumed to run on
		// the UI thread.
		if (this.reflowListener == null) {
			this.reflowListener = new IFeedFetchedListener() {
				public void onFeedFetched() {
					parent.getDisplay().asyncExec(new Runnable() {
						public void run() {
							site.reflow(ARMNewsContentProvider.this, true);
						}
					});
				}
			};
		}
		this.feed.addFeedFetchedListener(this.reflowListener);
		
		// Make a new FeedWidget
		this.renderedFeed = new FeedWidget(this.feed,
                                           parent,
										   SWT.NONE,
										   SHOW_TITLE,
										   MAX_ITEMS);
	}

	/**
	 * Writes an optional bold title, then one <li> per entry inside <small>. Each entry's heading
	 * prefers the updated date, falls back to the published date, and omits the date when both are
	 * null. Description and link are added only when they are non-null and non-empty. For example,
	 * a title "A & B" with no dates becomes "<li><b>A &amp; B</b>".
	 */
	private static String renderFeedToHTML(AggregatedFeed feed) {
		StringBuilder sb = new StringBuilder();
		if (feed.getTitle() != null) {
			sb.append("<b>");
			sb.append(escapeHtml(feed.getTitle()));
			sb.append("</b>");
		}
		int i = 0;
		sb.append("<small>");
		for (SyndEntry e : feed.getEntries()) {
			sb.append("<li><b>");
			Date d = (e.getUpdatedDate() == null) ? e.getPublishedDate() : e.getUpdatedDate();
			if (d == null)
				sb.append(escapeHtml(e.getTitle()));
			else
				sb.append(formatDate(d) + " - " + escapeHtml(e.getTitle()));
			sb.append("</b>");
			if ((e.getDescription()!=null) && (e.getDescription().getValue()!=null) && (!e.getDescription().getValue().equals("")))
			{
				sb.append("<br/>");
				sb.append(escapeHtml(e.getDescription().getValue()));
			}
			String link = e.getLink();
			if ((link!=null) && (!link.equals("")))
			{
				sb.append("<br/><a href='");
				sb.append(escapeHtml(link));
				sb.append("'>");
				sb.append(Messages.getString("ARMNewsContentProvider.readMore"));
				sb.append("</a>");
			}
			sb.append("</li>");
			// The counter is incremented after each entry is appended, so exactly MAX_ITEMS
			// entries are written before the loop breaks.
			if (++i >= MAX_ITEMS) break;
		}
		sb.append("</small>");
		return sb.toString();
	}

	/**
	 * Replaces the five HTML-significant characters, so entry text cannot open tags or end the
	 * single-quoted href value. For example, "a<b'c" becomes "a&lt;b&#39;c". A null input returns
	 * null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * This runs on every HTML request, but only the first call that finds feed null takes the
	 * singleton and registers renderListener.
	 */
	private void createFeed() {
		if (this.feed == null) {
			this.feed = ARMNewsFeed.getInstance();
			
			// Register for when the feed is fetched so that changes to the
			// feed content will cause it to reflow
			this.renderListener = new IFeedFetchedListener() {
				public void onFeedFetched() {
					ARMNewsContentProvider.this.onFeedFetched();
				}
			};
			feed.addFeedFetchedListener(this.renderListener);
		}
	}

	/**
	 * The cache is cleared before the reflow so that the reflow re-renders from new content.
	 * syncExec blocks the fetching thread until the UI thread has finished. Any failure is logged
	 * rather than passed back to that thread.
	 */
	private void onFeedFetched() {
		synchronized (renderedHTMLLock) {
			renderedHTML = null;
		}
		
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					ARMNewsContentProvider.this.site.reflow(ARMNewsContentProvider.this, false);
				} catch (Exception e) {
					Activator.logError(e);
				}
			}
		});
	}
	
	/**
	 * Renders dates as an abbreviated month name, the day without padding, and a four-digit year.
	 */
	private static SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("MMM d yyyy");
	private static String formatDate(Date d) {
		return simpleDateFormatter.format(d);
	}
}
