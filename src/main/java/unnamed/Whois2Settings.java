/*
 * Holds two applet settings, the default tab and a map-W-to-W2 switch. Each is changed only when
 * the given config key matches.
 */
package unnamed;

import base.module.Protocol;
import base.whois2.Whois2AppletConfigException;

public class Whois2Settings {
	public String defaultTab = "Start";
	public boolean mapWToW2 = false;

	/**
	 * Keeps the current value, Start at first, unless the flag matches the w2DefaultTab key.
	 */
	public void setDefaultTab(Protocol attrs, byte flag, String value) {
		if (ProtocolConstants.matchesConst(flag, attrs, "APPLET_STRING_CONFIG_KEY", "w2DefaultTab")) {
			this.defaultTab = value;
		}

	}

	/**
	 * Only a value of exactly 1 turns mapping on. Any other value for this key turns it off.
	 */
	public void setMapWToW2(Protocol attrs, byte flag, int value) {
		try {
			if (ProtocolConstants.matchesConfigKey(flag, attrs, "w2MapWToW2")) {
				this.mapWToW2 = value == 1;
			}

		} catch (Whois2AppletConfigException e) {
		}
	}
}
