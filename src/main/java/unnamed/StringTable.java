package unnamed;

/**
 * The client's string table is not part of this code; each id gives a placeholder naming it.
 */
public class StringTable {
	public static String get(int id) {
		return "[text " + id + "]";
	}
}
