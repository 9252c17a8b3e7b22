/*
 * View that shows up to ten feed entries, without a title, in a FeedWidget inside a vertically
 * scrolling composite. Opening the view clears the new-news icon. refetch passes straight through
 * to the shared feed so that the refresh action can trigger it.
 */
package com.belbelio.newsfeed;

import com.belbelio.newsfeed.rss.ARMNewsFeed;
import com.belbelio.newsfeed.rss.FeedWidget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.ViewPart;

public class RSSView extends ViewPart implements IViewPart {
	private static final int MAX_ITEMS = 10;
	private FeedWidget renderedFeed;
	
	public void createPartControl(Composite parent) {
		final ScrolledComposite sc = new ScrolledComposite(parent, SWT.V_SCROLL);
		// Sizes the scroller from the parent's client area up front, since no resize event has
		// arrived yet.
		sc.setSize(sc.getParent().getClientArea().width,sc.getParent().getClientArea().height);
		this.renderedFeed = new FeedWidget(ARMNewsFeed.getInstance(),
		                                   sc,
										   SWT.NONE,
										   false,
										   MAX_ITEMS);

		//add controlListener to update the size of scrolled composite according to its parent
		sc.addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {}
			// Keeps the scroller matched to its parent and asks the widget to lay out its entries
			// again for the new width.
			public void controlResized(ControlEvent e) {
				sc.setSize(sc.getParent().getSize());
				renderedFeed.resize();
			}
		});

		sc.setContent(this.renderedFeed);
		sc.setBackground(renderedFeed.getBackground());

		//Clear any new update indicators
		Activator.setIcon(false);
	}

	public void setFocus() {
	}

	public void refetch(Runnable callback) {
    	ARMNewsFeed.getInstance().refetch(callback);
	}

	public void dispose() {
		if (renderedFeed != null)
			renderedFeed.dispose();
		super.dispose();
	}
}
