/*
 * Small string helpers, plus width measurement through the font metrics of one shared Canvas that
 * is never shown.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class TextMetrics {
	private static final Canvas CANVAS = new Canvas();

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Splits at every separator, keeping empty parts. */
	public static String[] split(String s, char separator) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		// "a,,b" split at ',' gives "a", "" and "b"; an empty string gives one empty part.
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == separator) {
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	public static int stringWidth(String s, Font font) {
		return s == null ? 0 : CANVAS.getFontMetrics(font).stringWidth(s);
	}
}
