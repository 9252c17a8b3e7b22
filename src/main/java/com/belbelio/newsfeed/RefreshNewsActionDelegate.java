/*
 * Refresh action for RSSView. It disables itself while a refetch runs and re-enables itself from
 * the callback, going through asyncExec because the callback may run off the UI thread.
 */
package com.belbelio.newsfeed;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class RefreshNewsActionDelegate implements IViewActionDelegate {
	private RSSView rssView;
	
	public void init(IViewPart view) {
		// The cast ties this delegate to RSSView; attaching it to any other view fails here.
		this.rssView = (RSSView)view;
	}

	public void run(final IAction action) {
		action.setEnabled(false);
		rssView.refetch(new Runnable() {
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						action.setEnabled(true);
					}});	
			}});
	}
	
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
