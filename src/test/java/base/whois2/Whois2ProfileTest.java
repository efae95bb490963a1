/*
 * Checks how Whois2Profile takes in SERVE_W2 messages: a block of hash codes decides whether the
 * tab list and the header are rebuilt, and the selected backgrounds set an image, a flag and an
 * animation. serve builds each message in the shape the tests need, then encodes it to a line and
 * decodes it, so the profile reads the types a parsed line yields. Each test starts from a new
 * profile and follows its state across several updates.
 */
package base.whois2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import base.module.Protocol;

import java.util.Arrays;

import org.junit.Test;

public class Whois2ProfileTest {
	/** A SERVE_W2 as the server sends it, decoded from its line; null texts are left out. */
	static Protocol serve(boolean valid, int tabHash, String[] tabs, int headerHash, String header, String bg, String... bgs) {
		Protocol m = new Protocol("SERVE_W2");
		m.setString("NICK", "bob");
		Protocol h = m.newProtocol("W2_HASHCODES");
		h.setBoolean("VALID", valid);
		h.setInt("HASH_W2_TABS", tabHash);
		h.setInt("HASH_W2_HEADER", headerHash);
		m.set("W2_HASHCODES", h);
		Protocol c = m.newProtocol("W2_CONTENT");
		Protocol sel = c.newProtocol("W2_SELECTED_CENTER_TAB");
		sel.setString("STRING_ID", "Start");
		c.set("W2_SELECTED_CENTER_TAB", sel);
		Protocol t = c.newProtocol("W2_TABS");
		t.setArray("W2_TAB", new java.util.Vector());
		for (String name : tabs) {
			Protocol tp = t.newProtocol("W2_TAB");
			String[] s = name.split(">");
			tp.setString("STRING_ID", s[s.length - 1]);
			Protocol parent = tp.newProtocol("W2_PARENTTAB_ID");
			parent.setString("STRING_ID", s.length > 1 ? s[0] : null);
			tp.set("W2_PARENTTAB_ID", parent);
			tp.setString("W2_EDIT_COMMAND", s.length > 1 ? " " : "/w2edit " + name);
			t.addToArray("W2_TAB", tp);
		}
		c.set("W2_TABS", t);
		Protocol head = c.newProtocol("W2_HEADER");
		head.setArray("TEXTPANELTEXT", new java.util.Vector());
		if (header != null) {
			Protocol text = head.newProtocol("TEXTPANELTEXT");
			text.setString("TEXT", header);
			head.addToArray("TEXTPANELTEXT", text);
		}
		c.set("W2_HEADER", head);
		for (String image : bgs) {
			Protocol b = c.newProtocol("W2_SELECTED_BG");
			b.setString("IMAGE", image);
			b.setConst("SHOW_PARAMETER", "TILED");
			b.setArray("STRING_MAP_ENTRY", new java.util.Vector());
			if (bg != null) {
				Protocol e = b.newProtocol("STRING_MAP_ENTRY");
				e.setString("STRING_KEY", "animation");
				e.setString("STRING_VALUE", bg);
				b.addToArray("STRING_MAP_ENTRY", e);
			}
			c.addToArray("W2_SELECTED_BG", b);
		}
		m.set("W2_CONTENT", c);
		// The round trip makes the profile read decoded values rather than the objects set above.
		return Protocol.decodeFromString(m.encodeInString(m));
	}

	@Test
	public void partIsReplacedOnlyWhenItsHashDiffersAndContentIsThere() {
		Whois2Profile p = new Whois2Profile("bob");
		// updateValues returns true when it changed something; the same header hash 7 with other
		// text returns false and keeps "first".
		assertTrue(p.updateValues(serve(true, 1, new String[0], 7, "first", null)));
		assertFalse(p.updateValues(serve(true, 1, new String[0], 7, "same hash", null)));
		assertEquals("first", p.getHeader().text);
		// A new hash with no header text replaces neither the header nor the stored hash, which
		// stays 7, so the next message with hash 8 and text still counts as new.
		p.updateValues(serve(true, 1, new String[0], 8, null, null));
		assertEquals("first", p.getHeader().text);
		assertEquals(7, p.getHeaderHash());
		p.updateValues(serve(true, 1, new String[0], 8, "second", null));
		assertEquals("second", p.getHeader().text);
	}

	@Test
	public void tabsParentsAndEditCommandsAreRebuiltOnlyOnANewTabHash() {
		Whois2Profile p = new Whois2Profile("bob");
		p.updateValues(serve(true, 1, new String[] { "Start", "Fotos", "Fotos>Alben" }, 0, null, null));
		assertEquals(Arrays.asList("Start", "Fotos", "Alben"), p.getTabs());
		assertEquals("Fotos", p.getParent("Alben"));
		assertEquals("/w2edit Start", p.getEditCommand("Start"));
		assertNull("a blank edit command counts as none", p.getEditCommand("Alben"));
		// Tab hash 1 is unchanged, so the shorter list is ignored and three tabs remain.
		p.updateValues(serve(true, 1, new String[] { "Start" }, 0, null, null));
		assertEquals(3, p.getTabs().size());
		// With the new hash 2 the tabs and edit commands are rebuilt, while the parent of Alben,
		// no longer listed, stays.
		p.updateValues(serve(true, 2, new String[] { "Start" }, 0, null, null));
		assertEquals(Arrays.asList("Start"), p.getTabs());
		assertNull(p.getEditCommand("Fotos"));
		assertEquals("parents of tabs no longer listed stay", "Fotos", p.getParent("Alben"));
	}

	@Test
	public void oneSelectedBackgroundSetsFlagImageAndAnimationOthersClearOnlyTheImage() {
		Whois2Profile p = new Whois2Profile("bob");
		// The flag is 20 before any background arrives.
		assertEquals(20, p.getBackgroundImageFlag());
		p.updateValues(serve(true, 1, new String[0], 0, null, "a<>b", "bg.png"));
		assertEquals("bg.png", p.getBackgroundImage());
		assertEquals(1, p.getBackgroundImageFlag());
		assertEquals("a<>b", p.getBackgroundAnimation());
		// Two selected images clear the image but keep the flag 1 and the animation.
		p.updateValues(serve(true, 1, new String[0], 0, null, null, "x.png", "y.png"));
		assertNull(p.getBackgroundImage());
		assertEquals(1, p.getBackgroundImageFlag());
		assertEquals("a<>b", p.getBackgroundAnimation());
		p.updateValues(serve(true, 1, new String[0], 0, null, null));
		assertNull(p.getBackgroundImage());
	}

	@Test
	public void anInvalidHashBlockChangesNothing() {
		Whois2Profile p = new Whois2Profile("bob");
		// With VALID false updateValues returns false and sets nothing, so the tab hash stays 0
		// and tabs, header and image stay empty.
		assertFalse(p.updateValues(serve(false, 1, new String[] { "Start" }, 7, "head", null, "bg.png")));
		assertEquals(0, p.getTabHash());
		assertTrue(p.getTabs().isEmpty());
		assertNull(p.getHeader());
		assertNull(p.getBackgroundImage());
	}
}
