package com.belbelio.newsfeed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.eclipse.ui.forms.widgets.FormText;

/** Test helpers: RSS files in a folder of the test's own, waiting with the event loop running, and what the workbench shows. */
@SuppressWarnings("restriction")
public final class Feeds {
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private static final long FIRST_DAY = 1700000000000L;

	private Feeds() {
	}

	public static String item(String title, int day) {
		return item(title, day, "About " + title);
	}

	public static String item(String title, int day, String description) {
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		return "<item><title>" + escape(title) + "</title><link>http://news.example/" + day + "</link><pubDate>"
				+ rfc822.format(new Date(FIRST_DAY + day * DAY)) + "</pubDate>"
				+ (description == null ? "" : "<description>" + escape(description) + "</description>") + "</item>";
	}

	/** Writes an RSS 2.0 feed with the given items and returns its file: URL. */
	public static String write(File file, String... items) throws IOException {
		Files.writeString(file.toPath(), "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + file.getName()
				+ "</title><link>http://news.example/</link><description>Test feed</description>"
				+ String.join("", items) + "</channel></rss>");
		return file.toURI().toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Runs the event loop until the condition holds, failing after 20 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (display == null || !display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** Runs the action and waits until a message holding the text reaches the platform log. */
	public static void waitForLog(Runnable action, String text) {
		List<String> messages = new CopyOnWriteArrayList<String>();
		ILogListener listener = (status, plugin) -> messages.add(status.getSeverity() + " " + status.getPlugin() + " " + status.getMessage());
		Platform.addLogListener(listener);
		try {
			action.run();
			waitFor(() -> messages.stream().anyMatch(m -> m.contains(text)));
		} finally {
			Platform.removeLogListener(listener);
		}
	}

	/** The ids of this plug-in's action sets that the active page shows. */
	public static List<String> visibleNewsSets() {
		WorkbenchPage page = (WorkbenchPage) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		return Arrays.stream(page.getActionSets()).map(IActionSetDescriptor::getId)
				.filter(id -> id.startsWith(Activator.PLUGIN_ID)).toList();
	}

	public static <T> T find(Control control, Class<T> type) {
		if (type.isInstance(control))
			return type.cast(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The text that a FormText below the control shows. */
	public static String shownText(Control control) {
		try {
			Field model = FormText.class.getDeclaredField("model");
			model.setAccessible(true);
			Object value = model.get(find(control, FormText.class));
			return (String) value.getClass().getMethod("getAccessibleText").invoke(value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
