package unnamed;

/**
 * Prepares what the client's windows share before the first of them is built. In this part of
 * the client only the settings are shared, and ClientSettings reads them when it is first used.
 */
public class ClientInit {
	public static void initialize() {
	}
}
