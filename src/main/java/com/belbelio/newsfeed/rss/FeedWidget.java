/*
 * SWT composite that renders an AggregatedFeed's entries as FormText markup, optionally under a
 * header label, and opens clicked links in an external browser. The constructor builds the child
 * widgets, fills them once and registers a listener on the feed. Because that listener is called
 * on fetch threads, it posts the redraw to the display thread with asyncExec and checks disposal
 * both before posting and inside the runnable. On disposal the widget removes that listener and
 * disposes the toolkit and its child controls.
 */
package com.belbelio.newsfeed.rss;

import com.belbelio.newsfeed.Activator;
import com.sun.syndication.feed.synd.SyndEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventListener;

import org.eclipse.help.browser.IBrowser;
import org.eclipse.help.internal.browser.BrowserManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Displays a syndicated feed, by default this will be a aggregated feed.
 */
public class FeedWidget extends Composite {

	public interface RedrawEventListener extends EventListener {
		void onRedraw();
	}

	private AggregatedFeed feed;
	private Label title;
	private FormText ftext;
	private FormToolkit toolkit;
	private int max_items = 10;
	private IFeedFetchedListener reflowListner = null;
	private boolean showTitle;

	public FeedWidget(AggregatedFeed feed, Composite parent, int style, boolean showTitle, int max_items) {
		super(parent, style);
		this.showTitle = showTitle;
		toolkit = new FormToolkit(getParent().getDisplay());
		this.feed = feed;
		this.max_items = max_items;
		setBackground(toolkit.getColors().getBackground());
		createChildWidgets(this);
		setText();
		addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				FeedWidget.this.widgetDisposed(e);
			}
		});
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 1;
		setLayout(layout);
		addControlListener(new ControlListener() {

			@Override
			public void controlResized(ControlEvent e) {
				// Width is capped at the parent's client width only when the parent uses a
				// TableWrapLayout, so the text wraps instead of widening the parent.
				if (getParent().getLayout() instanceof TableWrapLayout) {
					TableWrapData twd = new TableWrapData(TableWrapData.FILL_GRAB);
					twd.maxWidth = getParent().getClientArea().width;
					setLayoutData(twd);
				}
				resize();
				
			}

			@Override
			public void controlMoved(ControlEvent e) {
				
			}
		});
		reflowListner = new IFeedFetchedListener() {
			
			@Override
			public void onFeedFetched() {
				Runnable redrawRunnable = new Runnable() {
					@Override
					public void run() {
						if (!isDisposed()) {
							setText();
						}
					}
				};
				if (!FeedWidget.this.isDisposed()) {
					getDisplay().asyncExec(redrawRunnable);
				}
			}
			
		};
		feed.addFeedFetchedListener(reflowListner);
	}
	
	public void resize(){
		this.layout(true);
		int width = getParent().getClientArea().width;
		// Height is computed for the current width, so wrapped text gets as many lines as it
		// needs.
		setSize(width, computeSize(width, SWT.DEFAULT).y);
	}

	private void widgetDisposed(DisposeEvent e) {
		if (feed != null && reflowListner != null) {
			feed.removeFeedFetchedListener(reflowListner);
		}
		if (ftext != null) {
			ftext.dispose();
		}
		if (title != null) {
			title.dispose();
		}
		if (toolkit != null) {
			toolkit.dispose();
		}
	}

	private void setText() {
		
		if (showTitle) {
			// title exists only when showTitle is true, so this check must match the one in
			// createChildWidgets.
			title.setText(feed.getTitle());
			title.setToolTipText(feed.getDescription());
		}
		// The flags make FormText parse the string as markup and leave bare URLs in plain text
		// unlinked.
		ftext.setText(getMarkedUpFeed(), true, false);
		resize();
	}

	private void createChildWidgets(Composite parent) {
		if(showTitle){
			title = toolkit.createLabel(parent, "");
			title.setFont(JFaceResources.getHeaderFont());
		}
		ftext = toolkit.createFormText(parent, true);
		ftext.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent event) {
				IBrowser browser = BrowserManager.getInstance().createBrowser(false);
				try {
					//open link in external browser
					browser.displayURL((String) event.getHref());
				} 
				catch (Exception e) {
					Activator.logError(e);
				}
			}
		});
	}

	private String getMarkedUpFeed() {
		StringBuffer sb = new StringBuffer();
		sb.append("<form>");
		int count = 0;
		for (SyndEntry e : feed.getEntries()) {
			// An entry is skipped when its description type does not start with text/; an entry
			// with no description is kept.
			if (e.getDescription() != null && !e.getDescription().getType().startsWith("text/")) {
				continue;
			}
			try {
				sb.append(createFormTextText(e, this, toolkit));
				// count grows only for entries that rendered. With max_items 10 the loop stops
				// after the tenth valid entry, and with max_items 0 or 1 it stops after the first.
				if (++count < max_items) {
					continue;
				}
				break;
			} catch (IllegalArgumentException iae) {
				// entries whose markup cannot be parsed are skipped
			}
		}
		sb.append("</form>");
		return sb.toString();
	}

	
	private static String createFormTextText(SyndEntry e, Composite parent, FormToolkit toolkit) {
		FormText ftext = null;
		StringBuffer sb = new StringBuffer();
		try {
		sb.append("<li>");
		sb.append("<b>");
		// The updated date is preferred over the published date, matching the ordering in
		// AggregatedFeed.getEntries.
		Date date = (e.getUpdatedDate() == null) ? e.getPublishedDate() : e.getUpdatedDate();
		if (date == null) {
			sb.append(escapeMarkup(e.getTitle()));
		} else {
			sb.append(formatDate(date) + " - " + escapeMarkup(e.getTitle()));
		}
		sb.append("</b>");
		if (e.getDescription() != null && e.getDescription().getValue() != null && !e.getDescription().getValue().equals("")) {
			sb.append("<br/>");
			// Plain text is escaped. Other text/ types such as HTML are inserted as markup, which
			// the trial parse below may reject.
			if ("text/plain".equals(e.getDescription().getType())) {
				sb.append(escapeMarkup(e.getDescription().getValue()));
			} else {
				sb.append(e.getDescription().getValue());
			}
		}
		String link = e.getLink();
		if (link != null && !link.equals("")) {
			sb.append("<br/>");
			sb.append("<a href='");
			// Escaping the link keeps a quote inside it from ending the href attribute.
			sb.append(escapeMarkup(link));
			sb.append("'>");
			sb.append(Messages.getString("FeedWidget.readMore"));
			sb.append("</a>");
		}
		sb.append("</li>");
		// parse the markup in a hidden control so invalid entries throw here
		ftext = toolkit.createFormText(parent, false);
		ftext.setVisible(false);
		
		ftext.setText(("<form>" + sb.toString() + "</form>"), true, false);
		return sb.toString();
		} finally {
			// The trial control is disposed whether parsing passed or threw, so hidden controls do
			// not pile up in the parent.
			if ( ftext != null) {
				ftext.dispose();
			}
		}
	}

	private static String escapeMarkup(String s) {
		if (s == null) {
			return null;
		}
		// & is replaced first so that the ampersands of the later entities are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * The pattern gives the month abbreviation, the day without padding and a four-digit year, in
	 * the default locale.
	 */
	private static SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("MMM d yyyy");
	private static String formatDate(Date d) {
		return simpleDateFormatter.format(d);
	}

}
