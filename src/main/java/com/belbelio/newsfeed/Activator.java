package com.belbelio.newsfeed;

import com.belbelio.ds.DSPlugin;

import java.io.File;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Perspective;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

@SuppressWarnings("restriction")
public class Activator extends AbstractUIPlugin {
	private static final String actionSetIdNewNews = "com.belbelio.newsfeed.actionSetNewNews";
	private static final String actionSetIdNoNewNews = "com.belbelio.newsfeed.actionSetNoNewNews";
	private static final String CACHE_BASE_DIRECTORY = ".cache";
	private static final long THROBBER_DIM_DELAY = 300000; // 5 minutes
    public static final int REFRESH_INTERVAL_MS = 60 * 60 * 1000; // 1 Hour

    // The plug-in ID
    public static final String PLUGIN_ID = "com.belbelio.newsfeed";

    // The shared instance
    private static Activator plugin;
    
    public static void setIcon(final boolean newNewsAvailable) {
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
				IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

				if ((win != null) && (win.getActivePage() != null))
					if (newNewsAvailable) {
						win.getActivePage().hideActionSet(actionSetIdNoNewNews);
						showActionSet(win.getActivePage(), actionSetIdNewNews);
						final Timer t = new Timer(true);
						t.schedule(new TimerTask() {
							@Override
							public void run() {
								t.cancel();
								setIcon(false);
							}
						}, THROBBER_DIM_DELAY);
					} else {
						win.getActivePage().hideActionSet(actionSetIdNewNews);
						showActionSet(win.getActivePage(), actionSetIdNoNewNews);
					}
            }
        });
    }
    
	/*
	 * The workbench's showActionSet() leaves a set that hideActionSet() turned off hidden
	 * for good, so the set is turned on in the active perspective first.
	 */
	private static void showActionSet(IWorkbenchPage page, String id) {
		try {
			Method getActivePerspective = WorkbenchPage.class.getDeclaredMethod("getActivePerspective");
			getActivePerspective.setAccessible(true);
			((Perspective) getActivePerspective.invoke(page)).turnOnActionSets(new IActionSetDescriptor[] {
					WorkbenchPlugin.getDefault().getActionSetRegistry().findActionSet(id) });
		} catch (ReflectiveOperationException e) {
			logError(e);
		}
		page.showActionSet(id);
	}

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		try {
			NewsLifecycleManager.shutdown();
			plugin = null;
		} finally {
			super.stop(context);
		}
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getInstance() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	/**
	 * Returns the cache base directory, as a File instance
	 * 
	 * If the directory doesn't exist, this method tries to create it.
	 * 
	 * @return The base directory for this plugin's feed caching
	 */
	public static File getCacheBaseDirectory() {
		File dir = DSPlugin.getInstance().getDistributionInformation().getUserConfigDir();
		dir = new File(dir, CACHE_BASE_DIRECTORY);
		dir = new File(dir, PLUGIN_ID);
		// Create directory structure if required
		if (!dir.exists() && !dir.mkdirs()) {
			logInfo(MessageFormat.format("Unable to create cache directory {0}", dir.getAbsolutePath()));
		}
		return dir;
	}
	
	public static void logInfo(String message) {
		log(IStatus.INFO, 0, message, null);
	}
	
	public static void logError(Throwable exception) {
		logError("Unexpected Exception", exception);
	}
	
	public static void logError(String message, Throwable exception) {
		log(IStatus.ERROR, 0, message, exception);
	}
	
	private static void log(int severity, int code, String message, Throwable exception) {
		log(createStatus(severity, code, message, exception));
	}
	
	private static IStatus createStatus(int severity, int code, String message, Throwable exception) {
		return new Status(severity, PLUGIN_ID, code, message, exception);
	}
	
	private static void log(IStatus status) {
		getInstance().getLog().log(status);
	}
}
