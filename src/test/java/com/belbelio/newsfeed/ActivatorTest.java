/*
 * Checks that the plug-in bundle is active and has an instance, that its cache folder is
 * ".cache/<plug-in id>" below the user configuration folder and exists, and that logError reaches
 * the platform log.
 */
package com.belbelio.newsfeed;

import static org.junit.jupiter.api.Assertions.*;

import com.belbelio.ds.DSPlugin;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

public class ActivatorTest {
	@Test
	public void startsWithItsCacheFolderAndLogsToThePlatform() {
		assertEquals(Bundle.ACTIVE, Platform.getBundle(Activator.PLUGIN_ID).getState());
		assertNotNull(Activator.getInstance());
		File configDir = DSPlugin.getInstance().getDistributionInformation().getUserConfigDir();
		assertEquals(new File(configDir, ".cache/" + Activator.PLUGIN_ID), Activator.getCacheBaseDirectory());
		assertTrue(Activator.getCacheBaseDirectory().isDirectory());

		// The expected text joins the severity, plug-in id and message with spaces, the same form
		// that Feeds.waitForLog builds from each logged status.
		Feeds.waitForLog(() -> Activator.logError("boom", new IllegalStateException()),
				IStatus.ERROR + " " + Activator.PLUGIN_ID + " boom");
	}
}
