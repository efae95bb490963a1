/*
 * Holds a typed message and turns it into one text line and back. Setters store boxed values in a
 * sorted map, where a null value removes the field; getters check the stored type and give null,
 * zero or a default on a mismatch. encodeInString walks the map in key order and tags each value
 * with one letter, and decodeFromString reads the same grammar with a cursor shared by decode,
 * decodeValue and the small readers. Const values are kept by name, and their ordinal comes from
 * lists that are loaded once from a resource file and shared by all instances.
 */
package base.module;

import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A message: a type name and named, typed fields. Fields are kept sorted by name, so the encoding
 * of equal content is always the same string.
 */
public class Protocol {
	/**
	 * Maps a field key to its ordered const names; null until constLists() first runs, then shared
	 * by every message.
	 */
	private static Map<String, List<String>> constLists;

	private final String type;
	/**
	 * Never holds a null value, because put removes the key instead, so a present key always means
	 * a value.
	 */
	private final TreeMap<String, Object> fields = new TreeMap<String, Object>();

	/** A const value, stored by its name. */
	private static final class Const {
		final String name;

		Const(String name) {
			this.name = name;
		}
	}

	public Protocol(String type) {
		this.type = type;
	}

	public Protocol newProtocol(String type) {
		return new Protocol(type);
	}

	public String getType() {
		return type;
	}

	public boolean isType(String type) {
		return this.type != null && this.type.equals(type);
	}

	public boolean contains(String key) {
		return fields.get(key) != null;
	}

	public Protocol get(String key) {
		Object o = fields.get(key);
		return o instanceof Protocol ? (Protocol) o : null;
	}

	public Vector getArray(String key) {
		Object o = fields.get(key);
		return o instanceof Vector ? (Vector) o : null;
	}

	public String getString(String key) {
		Object o = fields.get(key);
		// A Const gives its name and any other value its toString, so an Integer 5 gives "5" and a
		// sub-message gives its encoded line.
		return o instanceof Const ? ((Const) o).name : o == null ? null : o.toString();
	}

	public int getInt(String key) {
		Object o = fields.get(key);
		// Any Number converts, so a stored Short 7 gives 7, but a String such as "7" gives 0.
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	public short getShort(String key) {
		Object o = fields.get(key);
		return o instanceof Number ? ((Number) o).shortValue() : 0;
	}

	public byte getByte(String key) {
		Object o = fields.get(key);
		return o instanceof Number ? ((Number) o).byteValue() : 0;
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Object o = fields.get(key);
		return o instanceof Boolean ? ((Boolean) o).booleanValue() : defaultValue;
	}

	/** The index of the stored const in the list of its field, or -1. */
	public byte getConstAsOrdinal(String key) {
		Object o = fields.get(key);
		// The list position is narrowed to a byte; a stored value that is not a Const gives -1
		// without a lookup.
		return o instanceof Const ? (byte) constOrdinal(key, ((Const) o).name) : -1;
	}

	/** The enum constant named like the stored const, or null. */
	public Object getConstAsEnum(String key, Class<?> enumClass) {
		Object o = fields.get(key);
		if (!(o instanceof Const)) {
			return null;
		}
		for (Object c : enumClass.getEnumConstants()) {
			// Names must match exactly, case included.
			if (((Enum<?>) c).name().equals(((Const) o).name)) {
				return c;
			}
		}
		return null;
	}

	/** XPOS and YPOS of this message. */
	public Point getPoint() {
		// A missing coordinate reads as 0.
		return new Point(getShort("XPOS"), getShort("YPOS"));
	}

	public void set(String key, Protocol value) {
		put(key, value);
	}

	public void setString(String key, String value) {
		put(key, value);
	}

	public void setInt(String key, int value) {
		put(key, Integer.valueOf(value));
	}

	public void setShort(String key, short value) {
		put(key, Short.valueOf(value));
	}

	public void setByte(String key, byte value) {
		put(key, Byte.valueOf(value));
	}

	public void setBoolean(String key, boolean value) {
		put(key, Boolean.valueOf(value));
	}

	public void setConst(String key, String name) {
		// A null name removes the field rather than storing a const.
		put(key, name == null ? null : new Const(name));
	}

	/** Sets an array of sub-messages or of scalars (Short, Integer, Byte, Boolean, String). */
	public void setArray(String key, Vector values) {
		put(key, values);
	}

	public void addToArray(String key, Protocol value) {
		// A field holding something other than a Vector reads as null here and is replaced by a
		// new one-element array.
		Vector v = getArray(key);
		if (v == null) {
			v = new Vector();
			fields.put(key, v);
		}
		v.add(value);
	}

	private void put(String key, Object value) {
		if (value == null) {
			fields.remove(key);
		} else {
			fields.put(key, value);
		}
	}

	/** The index of name in the const list of the field key, or -1. */
	public static int constOrdinal(String key, String name) {
		// A key without a list, or a name not in its list, gives -1.
		List<String> list = constLists().get(key);
		return list == null ? -1 : list.indexOf(name);
	}

	private static synchronized Map<String, List<String>> constLists() {
		if (constLists == null) {
			Map<String, List<String>> m = new HashMap<String, List<String>>();
			Properties p = new Properties();
			// The resource is looked up next to this class; when it is absent the map stays empty
			// and every ordinal is -1.
			InputStream in = Protocol.class.getResourceAsStream("consts.properties");
			try {
				if (in != null) {
					p.load(in);
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			for (String k : p.stringPropertyNames()) {
				// Each value is a comma list with blanks around the commas dropped: " a , b,c "
				// becomes [a, b, c].
				m.put(k, Arrays.asList(p.getProperty(k).trim().split("\\s*,\\s*")));
			}
			// The map is assigned only after it is filled, and the method is synchronized, so
			// callers never see a partly built map.
			constLists = m;
		}
		return constLists;
	}

	/** One line: TYPE{KEY=value;...}, read back by decodeFromString. */
	public String encodeInString(Protocol p) {
		// Writes the argument p, not this message; toString passes this.
		StringBuilder sb = new StringBuilder();
		p.encode(sb);
		return sb.toString();
	}

	private void encode(StringBuilder sb) {
		sb.append(type).append('{');
		boolean first = true;
		// Keys come out in sorted order: a MSG with X=5 and NICK="a" gives MSG{NICK=s"a";X=i5}.
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			if (!first) {
				sb.append(';');
			}
			first = false;
			sb.append(e.getKey()).append('=');
			encodeValue(sb, e.getValue());
		}
		sb.append('}');
	}

	private static void encodeValue(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append('n');
		} else if (v instanceof String) {
			sb.append("s\"");
			String s = (String) v;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// A quote or backslash gets a backslash before it, and line breaks become \n and
				// \r, so the string ends at the first bare quote and the output stays on one line.
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c == '\n') {
					sb.append("\\n");
				} else if (c == '\r') {
					sb.append("\\r");
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		} else if (v instanceof Integer) {
			sb.append('i').append(v);
		} else if (v instanceof Short) {
			sb.append('h').append(v);
		} else if (v instanceof Byte) {
			sb.append('b').append(v);
		} else if (v instanceof Boolean) {
			sb.append('z').append(((Boolean) v).booleanValue() ? '1' : '0');
		} else if (v instanceof Const) {
			sb.append('c').append(((Const) v).name);
		} else if (v instanceof Protocol) {
			sb.append('p');
			((Protocol) v).encode(sb);
		} else if (v instanceof Vector) {
			sb.append('a').append('[');
			Vector vec = (Vector) v;
			for (int i = 0; i < vec.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				encodeValue(sb, vec.get(i));
			}
			sb.append(']');
		} else {
			// Only the tagged types above can be encoded; any other element, such as a Long inside
			// an array, stops encoding with this exception.
			throw new IllegalArgumentException("not encodable: " + v.getClass());
		}
	}

	/** Reads a line written by encodeInString. */
	public static Protocol decodeFromString(String line) {
		// A one-element array serves as a mutable cursor that the recursive readers advance.
		int[] pos = { 0 };
		Protocol p = decode(line, pos);
		// A message must fill the whole line; anything after its closing brace is rejected.
		if (pos[0] != line.length()) {
			throw new IllegalArgumentException("trailing data at " + pos[0]);
		}
		return p;
	}

	private static Protocol decode(String s, int[] pos) {
		Protocol p = new Protocol(readName(s, pos));
		expect(s, pos, '{');
		// The ';' between fields is optional on reading, and a field decoded as null is dropped by
		// put. Input that ends early fails in charAt with an index exception.
		while (s.charAt(pos[0]) != '}') {
			String key = readName(s, pos);
			expect(s, pos, '=');
			p.put(key, decodeValue(s, pos));
			if (s.charAt(pos[0]) == ';') {
				pos[0]++;
			}
		}
		pos[0]++;
		return p;
	}

	private static Object decodeValue(String s, int[] pos) {
		char tag = s.charAt(pos[0]++);
		switch (tag) {
		case 'n':
			return null;
		case 's': {
			expect(s, pos, '"');
			StringBuilder sb = new StringBuilder();
			char c;
			while ((c = s.charAt(pos[0]++)) != '"') {
				if (c == '\\') {
					c = s.charAt(pos[0]++);
					// After a backslash, n and r stand for line breaks and any other character is
					// taken as it is, which undoes the escaping in encodeValue.
					c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
				}
				sb.append(c);
			}
			return sb.toString();
		}
		case 'i':
			// readNumber only collects digits and minus signs; valueOf then rejects an empty,
			// misplaced or out-of-range number, such as b300, with NumberFormatException.
			return Integer.valueOf(readNumber(s, pos));
		case 'h':
			return Short.valueOf(readNumber(s, pos));
		case 'b':
			return Byte.valueOf(readNumber(s, pos));
		case 'z':
			// Any character other than '1' reads as false.
			return Boolean.valueOf(s.charAt(pos[0]++) == '1');
		case 'c':
			return new Const(readName(s, pos));
		case 'p':
			return decode(s, pos);
		case 'a': {
			expect(s, pos, '[');
			Vector v = new Vector();
			while (s.charAt(pos[0]) != ']') {
				// Array elements are separated by optional commas and may be null.
				v.add(decodeValue(s, pos));
				if (s.charAt(pos[0]) == ',') {
					pos[0]++;
				}
			}
			pos[0]++;
			return v;
		}
		default:
			throw new IllegalArgumentException("unknown value tag " + tag + " at " + (pos[0] - 1));
		}
	}

	private static String readName(String s, int[] pos) {
		int start = pos[0];
		// Stops at the first character that is not a letter, digit or underscore, so it may return
		// an empty name.
		while (pos[0] < s.length() && (Character.isLetterOrDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '_')) {
			pos[0]++;
		}
		return s.substring(start, pos[0]);
	}

	private static String readNumber(String s, int[] pos) {
		int start = pos[0];
		while (pos[0] < s.length() && (Character.isDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '-')) {
			pos[0]++;
		}
		return s.substring(start, pos[0]);
	}

	private static void expect(String s, int[] pos, char c) {
		if (s.charAt(pos[0]) != c) {
			throw new IllegalArgumentException("expected " + c + " at " + pos[0]);
		}
		pos[0]++;
	}

	@Override
	public String toString() {
		return encodeInString(this);
	}
}
