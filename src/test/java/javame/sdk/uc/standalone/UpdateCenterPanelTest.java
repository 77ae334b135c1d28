package javame.sdk.uc.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display, such as Xvfb. */
public class UpdateCenterPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Component find(Container container, Class<?> type, String text) {
		for (Component c : container.getComponents()) {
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
			UpdateCenterPanel panel = new UpdateCenterPanel(host, new TestProvider(tmp.newFolder(), tmp.newFolder()),
					() -> proxyActionRan.set(true));
			assertEquals(4, ((JTabbedPane) find(panel, JTabbedPane.class, null)).getTabCount());
			((AbstractButton) find(panel, AbstractButton.class, UIUtils.getUIString("ACT_ProxySettings"))).doClick();
			assertTrue(proxyActionRan.get());
		} finally {
			host.dispose();
		}
	}
}
