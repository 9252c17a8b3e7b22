/*
 * Toolbar action that toggles the news view. If a view with the rss view id is open in the active
 * page, it hides it; otherwise it shows it.
 */
package com.belbelio.newsfeed;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

public class OpenArmNewsButton implements IWorkbenchWindowActionDelegate {
    IWorkbenchWindow window;

    public void dispose() {

    }

    public void init(IWorkbenchWindow window) {
        this.window = window;
    }

    public void run(IAction action) {
    	try {
    		for (IViewReference ivr : window.getActivePage().getViewReferences())
    			if (ivr.getId().equals("com.belbelio.newsfeed.rssView")) {
    				ivr.getPage().hideView(ivr);
    				return;
    			}
    		
            window.getActivePage().showView("com.belbelio.newsfeed.rssView");
    	} catch (PartInitException pie) {
    		throw new RuntimeException(pie);
    	}
    }
    
    public void selectionChanged(IAction action, ISelection selection) {
    }
}
