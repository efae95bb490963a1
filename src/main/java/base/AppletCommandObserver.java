package base;

import java.awt.Frame;

/**
 * Takes "/action cmd params" commands of its action before they would be sent to the server.
 */
public interface AppletCommandObserver {
	/** Returns true when the command was handled. */
	boolean handle(String action, String cmd, String params, Frame frame, String origCmd);
}
