package unnamed;

import javax.swing.ToolTipManager;

/**
 * Sets up what the client's windows share, once, before the first of them is built.
 */
public class ClientInit {
	private static boolean initialized;

	public static synchronized void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		ToolTipManager.sharedInstance().setInitialDelay(300);
	}
}
