/*
 * Checks two Whois2Settings setters. Each is fed a decoded CONFIG_ENTRY whose constant key belongs
 * to one of two key lists, with that key's ordinal passed as the flag, and the tests show that a
 * setter ignores an entry with another key or from the other list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import base.module.Protocol;

import org.junit.Test;

public class Whois2SettingsTest {
	/**
	 * The entry is encoded and decoded so that the setters see it as it reads back from its string
	 * form.
	 */
	private static Protocol entry(String list, String key) {
		Protocol e = new Protocol("CONFIG_ENTRY");
		e.setConst(list, key);
		return Protocol.decodeFromString(e.encodeInString(e));
	}

	@Test
	public void aMatchingKeySetsTheDefaultTabAnotherKeyDoesNot() {
		Whois2Settings s = new Whois2Settings();
		Protocol other = entry("APPLET_STRING_CONFIG_KEY", "unknownKey");
		s.setDefaultTab(other, other.getConstAsOrdinal("APPLET_STRING_CONFIG_KEY"), "Fotos");
		// "Start" is the value defaultTab holds before any matching entry has been applied.
		assertEquals("Start", s.defaultTab);
		Protocol e = entry("APPLET_STRING_CONFIG_KEY", "w2DefaultTab");
		s.setDefaultTab(e, e.getConstAsOrdinal("APPLET_STRING_CONFIG_KEY"), "Fotos");
		assertEquals("Fotos", s.defaultTab);
	}

	@Test
	public void mapWToW2IsOnOnlyForTheValueOne() {
		Whois2Settings s = new Whois2Settings();
		Protocol e = entry("APPLET_INT_CONFIG_KEY", "w2MapWToW2");
		byte flag = e.getConstAsOrdinal("APPLET_INT_CONFIG_KEY");
		// The setting starts as true so the test shows that the value 2 switches it off rather
		// than leaving it unchanged.
		s.mapWToW2 = true;
		s.setMapWToW2(e, flag, 2);
		assertFalse(s.mapWToW2);
		Protocol other = entry("APPLET_STRING_CONFIG_KEY", "w2DefaultTab");
		s.setMapWToW2(other, other.getConstAsOrdinal("APPLET_STRING_CONFIG_KEY"), 1);
		assertFalse("a string key does not set the int setting", s.mapWToW2);
	}
}
