/*
 * Drives the news plug-in through the running workbench in a fixed order, because every test
 * shares the ARMNewsFeed singleton, the active window and one news.xml file. The order is the
 * fallback entry before any fetch, early startup's toolbar button, the view and its refresh
 * action, the toolbar toggle, the icon swap, and the welcome-page content. Fetches run in the
 * background, so results are awaited with Feeds.waitFor while the event loop turns.
 */
package com.belbelio.newsfeed;

import static org.junit.jupiter.api.Assertions.*;

import com.belbelio.newsfeed.rss.ARMNewsFeed;
import com.belbelio.newsfeed.rss.FeedWidget;
import com.sun.syndication.feed.synd.SyndEntry;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.intro.config.IIntroContentProviderSite;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that share the workbench and the news feed singleton, in the order a user meets them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class NewsWorkbenchTest {
	private static final String VIEW_ID = "com.belbelio.newsfeed.rssView";
	/**
	 * One of these two action sets is expected to be visible at a time: NEW_NEWS after a fetch
	 * brings news, and NO_NEW_NEWS at startup and once the view is shown.
	 */
	private static final String NEW_NEWS = "com.belbelio.newsfeed.actionSetNewNews";
	private static final String NO_NEW_NEWS = "com.belbelio.newsfeed.actionSetNoNewNews";

	/**
	 * Static so that the folder, and with it the news.xml URL registered with the singleton in the
	 * second test, lasts for the whole ordered run.
	 */
	@TempDir
	static File dir;

	/** Items "Item 00" up to the newest, one a day, the newest without a description, and a newer entry whose markup cannot be parsed. */
	private static String writeNews(int newest) throws Exception {
		List<String> items = new ArrayList<String>();
		// With newest 11 this gives Item 00 to Item 11, dated day 0 to day 11, with Item 11
		// lacking a description.
		for (int day = 0; day <= newest; day++)
			items.add(Feeds.item(String.format("Item %02d", day), day, day == newest ? null : "About Item " + day));
		// Dated day 99, so it is the newest by date; its description holds unclosed markup.
		items.add(Feeds.item("Broken <b>", 99, "<b>unclosed"));
		// Always the same file, so rewriting it changes what the already registered URL serves.
		return Feeds.write(new File(dir, "news.xml"), items.toArray(new String[0]));
	}

	private static IWorkbenchWindow window() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	@Test
	@Order(1)
	public void newsFeedShowsTheFallbackEntryWhileNothingWasFetched() {
		// Runs first, before any test adds a feed to the shared singleton.
		ARMNewsFeed news = ARMNewsFeed.getInstance();
		assertEquals("Belbelio News", news.getTitle());
		List<SyndEntry> entries = news.getEntries();
		assertEquals(1, entries.size());
		assertEquals("Belbelio News", entries.get(0).getTitle());
		assertEquals("No news feeds are available at the moment.", entries.get(0).getDescription().getValue());
	}

	@Test
	@Order(2)
	public void earlyStartupShowsTheButtonAndLightsItWhenNewsArrives() throws Exception {
		File timestamp = new File(Activator.getCacheBaseDirectory(), "timestamp");
		// Early startup counts as done once it has written the timestamp file into the cache
		// folder and shows the no-news button.
		Feeds.waitFor(() -> timestamp.exists() && Feeds.visibleNewsSets().equals(List.of(NO_NEW_NEWS)));

		ARMNewsFeed.getInstance().addFeed(writeNews(11));
		ARMNewsFeed.getInstance().refetch(null);
		// The refetch runs in the background, and its arrival should swap in the new-news button.
		Feeds.waitFor(() -> Feeds.visibleNewsSets().equals(List.of(NEW_NEWS)));
	}

	@Test
	@Order(3)
	public void viewShowsTheNewestTenEntriesAndRedrawsAfterAFetch() throws Exception {
		RSSView view = (RSSView) window().getActivePage().showView(VIEW_ID);
		// Opening the view is expected to switch the button back to no new news.
		assertEquals(List.of(NO_NEW_NEWS), Feeds.visibleNewsSets());
		Shell shell = window().getShell();
		String shown = Feeds.shownText(Feeds.find(shell, FeedWidget.class));
		// Of the twelve dated items plus Broken, the ten shown are Item 11 down to Item 02; Broken
		// is left out even though it is dated newest.
		assertTrue(shown.contains("Item 11") && shown.contains("Item 02"), shown);
		assertFalse(shown.contains("Item 01") || shown.contains("Broken"), shown);
		// Counts the "Read more" links; the -1 limit keeps trailing empty parts, so ten links give
		// eleven parts.
		assertEquals(10, shown.split("Read more", -1).length - 1, shown);

		// Adds Item 12 to the same file; the view's own refetch must pick it up and redraw.
		writeNews(12);
		view.refetch(null);
		Feeds.waitFor(() -> Feeds.shownText(Feeds.find(shell, FeedWidget.class)).contains("Item 12"));
	}

	@Test
	@Order(4)
	public void refreshActionIsDisabledUntilTheFetchEnds() throws Exception {
		RSSView view = (RSSView) window().getActivePage().showView(VIEW_ID);
		IAction refresh = Arrays.stream(view.getViewSite().getActionBars().getToolBarManager().getItems())
				.filter(item -> "com.belbelio.newsfeed.refreshNews".equals(item.getId()))
				.map(item -> ((ActionContributionItem) item).getAction()).findFirst().get();
		refresh.run();
		// Checked right after run: the action stays disabled while the background fetch runs and
		// is enabled again when it ends.
		assertFalse(refresh.isEnabled());
		Feeds.waitFor(refresh::isEnabled);
	}

	@Test
	@Order(5)
	public void toolbarButtonOpensAndClosesTheView() {
		IWorkbenchPage page = window().getActivePage();
		// The earlier tests left the view open, so hiding it first makes the button's first press
		// open it.
		page.hideView(page.findViewReference(VIEW_ID));
		OpenArmNewsButton button = new OpenArmNewsButton();
		button.init(window());
		button.run(null);
		assertNotNull(page.findView(VIEW_ID));
		// A second press on the open view closes it.
		button.run(null);
		assertNull(page.findView(VIEW_ID));
	}

	@Test
	@Order(6)
	public void setIconSwapsTheActionSets() {
		Activator.setIcon(true);
		assertEquals(List.of(NEW_NEWS), Feeds.visibleNewsSets());
		Activator.setIcon(false);
		assertEquals(List.of(NO_NEW_NEWS), Feeds.visibleNewsSets());
	}

	@Test
	@Order(7)
	public void welcomePageRendersTheNewsAndReflowsAfterAFetch() throws Exception {
		List<Boolean> reflows = new CopyOnWriteArrayList<Boolean>();
		// Records the incremental flag of each reflow request, which shows when a fetch made the
		// provider ask for a redraw.
		IIntroContentProviderSite site = (provider, incremental) -> reflows.add(incremental);
		ARMNewsContentProvider provider = new ARMNewsContentProvider();
		provider.init(site);
		StringWriter html = new StringWriter();
		provider.createContent("news", new PrintWriter(html));
		String page = html.toString();
		assertTrue(page.startsWith("<b>Belbelio News</b>"), page);
		// Eight list items: with Item 00 to Item 12 plus Broken, these are Broken and Item 12 down
		// to Item 06, so Item 05 is left out.
		assertEquals(8, page.split("<li>", -1).length - 1, page);
		// Broken's title and description appear HTML-escaped rather than as markup, and Item 12,
		// which has no description, still gets its title and its link.
		assertTrue(page.contains("Broken &lt;b&gt;</b><br/>&lt;b&gt;unclosed") && page.contains(" - Item 12</b>"), page);
		assertTrue(page.contains("<a href='http://news.example/12'>Read more</a>"), page);
		assertFalse(page.contains("Item 05"), page);

		writeNews(13);
		ARMNewsFeed.getInstance().refetch(null);
		// This refetch must reach the provider and make it ask the site to reflow.
		Feeds.waitFor(() -> !reflows.isEmpty());

		Shell shell = new Shell(Display.getCurrent());
		// The SWT form version of createContent is expected to build a FeedWidget inside the given
		// shell.
		provider.createContent("news", shell, new FormToolkit(shell.getDisplay()));
		assertNotNull(Feeds.find(shell, FeedWidget.class));
		shell.dispose();
		provider.dispose();
	}
}
