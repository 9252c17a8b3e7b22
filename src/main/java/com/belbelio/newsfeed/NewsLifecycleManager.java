/*
 * At workbench startup, starts this plugin's bundle, resets the news icon, and registers a
 * listener that shows the new-news icon after each feed fetch. It then schedules periodic
 * refetches on a daemon timer. A persisted timestamp of the last fetch lets the first run after a
 * restart wait only for what is left of the interval. Activator.stop calls shutdown, which cancels
 * both the task and the timer.
 */
package com.belbelio.newsfeed;

import com.belbelio.newsfeed.expiry.CheckTimestamp;
import com.belbelio.newsfeed.expiry.PersistantCheckTimestamp;
import com.belbelio.newsfeed.rss.ARMNewsFeed;
import com.belbelio.newsfeed.rss.IFeedFetchedListener;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/*
 * In charge of starting and stopping the plugin
 */
public class NewsLifecycleManager implements IStartup {
	private static Timer feedRefetchTimer;
	private static TimerTask feedRefetchTask;
	
	private static void setupTimers() {
		// Each run requests a refetch and then stamps the current time, so remaining() counts from
		// the most recent scheduled fetch. For example, with a one-hour interval and a stamp 20
		// minutes old, the first run waits 40 minutes.
		final CheckTimestamp timestamp = new PersistantCheckTimestamp(Activator.getCacheBaseDirectory(),
		                                                              Activator.REFRESH_INTERVAL_MS);
		
		feedRefetchTask = new TimerTask() {
            public void run() {
                ARMNewsFeed.getInstance().refetch(null);
                timestamp.stamp(System.currentTimeMillis());
            }
        };
		
		// Calculate immediate delay before starting the task
		long remaining = timestamp.remaining(System.currentTimeMillis());
		// A stamp older than the interval gives a negative remainder, which is clamped so the
		// fetch starts at once.
		long delay = remaining < 0 ? 0 : remaining;
		
		/* NOTE: Create a daemon thread so it won't hold the IDE open waiting to
		 * end before exiting.
		 */
		feedRefetchTimer = new Timer("RSS feed fetcher", true);
		feedRefetchTimer.schedule(feedRefetchTask, delay, timestamp.interval());
	}
	
	@Override
    public synchronized void earlyStartup() {
		try {
	        startBundle(Activator.PLUGIN_ID);

	        // Clear the new-news icon if it is still visible
	        Activator.setIcon(false);
	        
	        ARMNewsFeed.getInstance().addFeedFetchedListener(new IFeedFetchedListener() {
	            @Override
	            public void onFeedFetched() {
	                Activator.setIcon(true);
	            }
	        });
	        
	        setupTimers();
        } catch (BundleException e) {
        	// IStartup.earlyStartup cannot throw checked exceptions, so the bundle failure is
        	// rethrown unchecked.
        	throw new RuntimeException(e);
        }
	}
	
	/**
	 * If the bundle is missing or fails to start, this first tries to start this plugin's own
	 * bundle so that logError has a log to write to. It then records the failure and rethrows the
	 * original exception from finally. A failure of that fallback start is dropped.
	 */
	public static void startBundle(String id) throws BundleException {
		BundleException be = null;
		try {
			Bundle bundle = Platform.getBundle(id); 
	    	if (bundle == null) {
				throw new BundleException("Platform.getBundle(\"" + id + "\") == null");
			}
			bundle.start();
		} catch (BundleException be2) {
			be = be2;
			try {
				Platform.getBundle(Activator.PLUGIN_ID).start();
				Activator.logError("failed to initialise bundle " + id + ": ", be);
			} catch (BundleException e2) {
			}
		} finally {
			if (be != null) throw be;
		}
	}
	
	static void shutdown() {
		if (feedRefetchTask != null) {
			feedRefetchTask.cancel();
		}
		if (feedRefetchTimer != null) {
			feedRefetchTimer.cancel();
		}
	}
}
