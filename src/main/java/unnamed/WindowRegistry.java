package unnamed;

/**
 * Knows the client's windows and places new ones.
 */
public class WindowRegistry {
	public static void register(ChatFrame frame) {
	}

	public static void placeWindow(ChatFrame frame) {
	}
}
