package unnamed;

import base.module.Protocol;

/**
 * Compares the ordinal of a const field with a const named in the code.
 */
public class ProtocolConstants {
	/** True when flag is the ordinal of name in the const list of listName. */
	public static boolean matchesConst(byte flag, Protocol attrs, String listName, String name) {
		int ordinal = Protocol.constOrdinal(listName, name);
		return ordinal >= 0 && flag == ordinal;
	}

	/** As matchesConst, on the config key list that attrs holds (int keys, else string keys). */
	public static boolean matchesConfigKey(byte flag, Protocol attrs, String name) {
		String list = attrs.contains("APPLET_INT_CONFIG_KEY") ? "APPLET_INT_CONFIG_KEY" : "APPLET_STRING_CONFIG_KEY";
		return matchesConst(flag, attrs, list, name);
	}
}
