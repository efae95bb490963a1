/*
 * Checks how Whois2ProfileCacheImpl.parsePage takes a page number from a profile's center-column
 * text. The helper builds a SERVE_W2 message with valid hash codes, the selected center tab
 * "Start" and one text panel, and loads it into a new Whois2Profile. Each test then calls
 * parsePage for the tab "Start".
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import base.module.Protocol;
import base.whois2.Whois2Profile;

import org.junit.Test;

public class Whois2ProfileCacheImplTest {
	private static final String MARK = "°>{definetext|page}<°";

	/**
	 * The message is encoded with encodeInString and decoded again before updateValues, so the
	 * profile reads a decoded message rather than the objects built here.
	 */
	private static Whois2Profile profileWithMiddle(String text) {
		Protocol m = new Protocol("SERVE_W2");
		Protocol h = m.newProtocol("W2_HASHCODES");
		h.setBoolean("VALID", true);
		h.setInt("HASH_W2_CENTERCOLUMN", 5);
		h.setInt("HASH_W2_TABS", 0);
		m.set("W2_HASHCODES", h);
		Protocol c = m.newProtocol("W2_CONTENT");
		Protocol sel = c.newProtocol("W2_SELECTED_CENTER_TAB");
		sel.setString("STRING_ID", "Start");
		c.set("W2_SELECTED_CENTER_TAB", sel);
		Protocol mid = c.newProtocol("W2_CENTER_COLUMN");
		Protocol t = mid.newProtocol("TEXTPANELTEXT");
		t.setString("TEXT", text);
		mid.addToArray("TEXTPANELTEXT", t);
		c.set("W2_CENTER_COLUMN", mid);
		m.set("W2_CONTENT", c);
		Whois2Profile p = new Whois2Profile("bob");
		p.updateValues(Protocol.decodeFromString(m.encodeInString(m)));
		return p;
	}

	@Test
	public void theFirstMarkerPairGivesThePageNumber() {
		Whois2ProfileCacheImpl cache = new Whois2ProfileCacheImpl(null);
		// The text holds two marker pairs, one around 3 and one around 7; the expected 3 shows
		// that only the first pair counts.
		assertEquals(3, cache.parsePage(profileWithMiddle("a " + MARK + "3" + MARK + " b " + MARK + "7" + MARK), "Start"));
	}

	@Test
	public void noTextNoMatchOrAnOverlongNumberGivesZero() {
		Whois2ProfileCacheImpl cache = new Whois2ProfileCacheImpl(null);
		assertEquals(0, cache.parsePage(new Whois2Profile("bob"), "Start"));
		assertEquals(0, cache.parsePage(profileWithMiddle("no marker 3"), "Start"));
		// Eleven nines exceed Integer.MAX_VALUE (2147483647), so this case expects 0 for a number
		// that cannot fit in an int.
		assertEquals(0, cache.parsePage(profileWithMiddle(MARK + "99999999999" + MARK), "Start"));
	}
}
