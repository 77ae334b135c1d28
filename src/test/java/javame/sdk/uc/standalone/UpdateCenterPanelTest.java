/*
 * Builds UpdateCenterPanel inside a real JFrame over temporary home and release folders, and finds
 * its parts by walking the component tree. One test checks that the embedding constructor wires
 * the host's callback to the proxy settings button. The other checks that selections and repeated
 * reloads leave each listener registered once. Every frame is disposed in a finally block.
 */
package javame.sdk.uc.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import javame.sdk.uc.standalone.progress.PercentBasedTaskProgressListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display, such as Xvfb. */
public class UpdateCenterPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Component find(Container container, Class<?> type, String text) {
		for (Component c : container.getComponents()) {
			// This is a depth-first search returning the first match in component order. A
			// non-null text is read through an AbstractButton cast, so text works only with button
			// types.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
				return c;
			}
			Component found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void embeddedPanelRunsTheHostsProxyAction() throws Exception {
		JFrame host = new JFrame();
		try {
			AtomicBoolean proxyActionRan = new AtomicBoolean();
			// Passing a Runnable chooses the embedding constructor; the host's callback only sets
			// a flag here.
			UpdateCenterPanel panel = new UpdateCenterPanel(host, new TestProvider(tmp.newFolder(), tmp.newFolder()),
					() -> proxyActionRan.set(true));
			assertEquals(4, ((JTabbedPane) find(panel, JTabbedPane.class, null)).getTabCount());
			((AbstractButton) find(panel, AbstractButton.class, UIUtils.getUIString("ACT_ProxySettings"))).doClick();
			assertTrue(proxyActionRan.get());
		} finally {
			host.dispose();
		}
	}

	/** Reloads as the panel does with a listener of its own, then lets the tables be rebuilt. */
	private static void reload(UpdateCenterPanel panel, boolean keepSettings) throws Exception {
		panel.reStart(0, keepSettings, new PercentBasedTaskProgressListener());
		// invokeAndWait returns only after earlier events have run. The second call also lets
		// tasks posted by those events finish before the test reads the tables.
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> { });
	}

	private static int handlers(UpdateCenterPanel panel) {
		// The cast is needed because the ListSelectionModel interface has no getter for its
		// listeners.
		return ((DefaultListSelectionModel) panel.getPackAvailableTable().getSelectionModel()).getListSelectionListeners().length;
	}

	@Test
	public void selectionsAndReloadsKeepOneHandlerEach() throws Exception {
		File home = tmp.newFolder();
		File release = tmp.newFolder();
		TestProvider provider = new TestProvider(home, release);
		String url = new TestRepository(tmp.newFolder()).add("libs", "1.0", "OTHER", null, null).fileURL();
		UpdateServer server = new UpdateServer("Local", url, false);
		// The server is saved before the panel is built, so the panel starts with the Local server
		// active.
		UpdateCatalog saved = provider.createUpdateCatalog();
		saved.getUpdateServers().add(server);
		saved.setActiveUpdateServer(server);
		JFrame host = new JFrame();
		try {
			UpdateCenterPanel panel = new UpdateCenterPanel(host, provider, new AtomicBoolean());
			reload(panel, false);
			// The settings tab is the fourth of the four tabs.
			Container settings = (Container) ((JTabbedPane) find(panel, JTabbedPane.class, null)).getComponentAt(3);
			JTable settingsTable = (JTable) find(settings, JTable.class, null);
			JEditorPane link = (JEditorPane) find(settings, JEditorPane.class, null);
			SwingUtilities.invokeAndWait(() -> {
				panel.getPackAvailableTable().clearSelection();
				// Row 0 holds the default server, so row 1 selects the Local server. Swing state
				// is changed on the event thread.
				settingsTable.setRowSelectionInterval(1, 1);
			});
			// After a selection change the link pane must still hold exactly one hyperlink
			// listener.
			assertEquals(1, link.getHyperlinkListeners().length);

			int handlers = handlers(panel);
			reload(panel, true);
			reload(panel, true);
			// Two reloads that keep the settings must not add selection listeners to the available
			// packages table.
			assertEquals(handlers, handlers(panel));
		} finally {
			host.dispose();
		}
	}
}
