/*
 * Caches one user's profile as separately hashed sections: a tab list with parent tabs and edit
 * commands, a header, a left column, a right column, and one center-column text per tab, plus
 * background and messaging settings. updateValues takes a server Protocol and replaces only the
 * sections whose incoming hash differs from the stored one, and returns whether anything visible
 * changed. The getters expose the stored hashes so a later request can report what is already
 * held. Scroll positions are kept per tab and are set only from outside.
 */
package base.whois2;

import base.TextPanelText;
import base.module.Protocol;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import unnamed.ProtocolConstants;

public class Whois2Profile {
	public final String nickName;
	/**
	 * Every section hash starts at 0, the same value getMiddleHash returns for an unknown tab, so
	 * a fresh profile reports 0 for every section.
	 */
	private int tabHash;
	private int headerHash;
	private int leftHash;
	/**
	 * Center-column hash per tab id, stored as a boxed Integer; it is written together with the
	 * matching entry in middle.
	 */
	private final Hashtable middleHashes;
	/**
	 * Tab id to non-blank edit command; it is emptied whenever the tab list is rebuilt.
	 */
	private final Hashtable editCommands;
	private int rightHash;
	private final List tabs;
	/**
	 * Tab id to parent tab id; an entry is changed only for tabs listed in an incoming tab list.
	 */
	private final Hashtable parents;
	private TextPanelText header;
	private TextPanelText left;
	/**
	 * Center-column text per tab id, so switching tabs can reuse text that was already received.
	 */
	private final Hashtable middle;
	private TextPanelText right;
	/**
	 * Tab id to Integer scroll offset; updateValues never touches it.
	 */
	private final Hashtable scrollPositions;
	private String backgroundImage;
	/**
	 * Stays 20 until a message with exactly one background selection arrives, then becomes 0, 1 or
	 * 4 from parseBackgroundFlag.
	 */
	private int backgroundImageFlag;
	private String backgroundAnimation;
	private boolean canSendMessage;

	public Whois2Profile(String nick) {
		this.backgroundImage = null;
		this.backgroundImageFlag = 20;
		this.backgroundAnimation = null;
		this.nickName = nick;
		this.tabHash = 0;
		this.headerHash = 0;
		this.leftHash = 0;
		this.middleHashes = new Hashtable();
		this.rightHash = 0;
		this.middle = new Hashtable();
		this.tabs = new ArrayList();
		this.scrollPositions = new Hashtable();
		this.parents = new Hashtable();
		this.editCommands = new Hashtable();
		this.header = null;
		this.left = null;
		this.right = null;
	}

	/**
	 * Returns true if the send-message flag flipped or any section was replaced. A section is
	 * replaced only when its hash differs and its TEXTPANELTEXT array is non-empty. If the array
	 * is empty the old hash is kept, so the next message with the same hash tries again.
	 */
	public synchronized boolean updateValues(Protocol protocol) {
		Protocol hash = protocol.get("W2_HASHCODES");
		// An invalid hash block leaves the whole profile untouched and reports no change.
		if (!hash.getBoolean("VALID")) {
			return false;
		}
		Protocol content = protocol.get("W2_CONTENT");
		int hashW2Tabs = hash.getInt("HASH_W2_TABS");
		int hashW2Header = hash.getInt("HASH_W2_HEADER");
		int hashW2LeftColumn = hash.getInt("HASH_W2_LEFTCOLUMN");
		int hashW2CenterColumn = hash.getInt("HASH_W2_CENTERCOLUMN");
		int hashW2RightColumn = hash.getInt("HASH_W2_RIGHTCOLUMN");
		String selectedTab = content.get("W2_SELECTED_CENTER_TAB").getString("STRING_ID");
		boolean canSendMessage = content.getBoolean("W2_CAN_SEND_MESSAGE", true);
		// Comparing before assigning lets a change in permission alone trigger a push, even when
		// every section hash matches.
		boolean changed = this.canSendMessage != canSendMessage;
		this.canSendMessage = canSendMessage;
		Vector selects = null;
		// A missing or unreadable W2_SELECTED_BG is treated like having no selection.
		try {
			selects = content.getArray("W2_SELECTED_BG");
		} catch (Exception e) {
		}

		// Only exactly one selection is applied. Zero or several clear the image but keep the old
		// flag and animation.
		if (selects != null && selects.size() == 1) {
			Protocol select = (Protocol)selects.elementAt(0);
			this.setBackgroundImageFlag(this.parseBackgroundFlag(select));
			this.setBackgroundImage(select.getString("IMAGE"));
			Vector maps = select.getArray("STRING_MAP_ENTRY");
			if (!maps.isEmpty()) {
				Iterator i = maps.iterator();

				while(i.hasNext()) {
					Protocol map = (Protocol)i.next();
					String key = map.getString("STRING_KEY");
					String value = map.getString("STRING_VALUE");
					// If several entries use the key animation, the last one wins. Without such an
					// entry the earlier animation value stays.
					if (key != null && value != null && key.equals("animation")) {
						this.backgroundAnimation = value;
					}
				}
			}
		} else {
			this.setBackgroundImage(null);
		}

		// On a hash mismatch the tab order is rebuilt from scratch in message order. Example:
		// stored 0 and incoming 7 gives a new list, tabHash 7, and changed true.
		if (this.tabHash != hashW2Tabs) {
			this.tabs.clear();
			this.editCommands.clear();
			Iterator tabIterator = content.get("W2_TABS").getArray("W2_TAB").iterator();

			while(tabIterator.hasNext()) {
				Protocol tp = (Protocol)tabIterator.next();
				String key = tp.getString("STRING_ID");
				this.tabs.add(key);
				String parent = tp.get("W2_PARENTTAB_ID").getString("STRING_ID");
				String editCommand = tp.getString("W2_EDIT_COMMAND");
				// A tab without a parent loses any parent recorded for it earlier.
				if (parent == null) {
					this.parents.remove(key);
				} else {
					this.parents.put(key, parent);
				}

				// Commands that are blank after trimming are dropped, so getEditCommand returns
				// null for them.
				if (editCommand == null || editCommand.trim().length() < 1) {
					this.editCommands.remove(key);
				} else {
					this.editCommands.put(key, editCommand);
				}
			}

			this.tabHash = hashW2Tabs;
			changed = true;
		}

		if ((this.headerHash != hashW2Header) && content.get("W2_HEADER").getArray("TEXTPANELTEXT").size() > 0) {
			this.header = TextPanelText.getTextPanelText((Protocol)content.get("W2_HEADER").getArray("TEXTPANELTEXT").get(0));
			this.headerHash = hashW2Header;
			changed = true;
		}

		if ((this.leftHash != hashW2LeftColumn) && content.get("W2_LEFT_COLUMN").getArray("TEXTPANELTEXT").size() > 0) {
			this.left = TextPanelText.getTextPanelText((Protocol)content.get("W2_LEFT_COLUMN").getArray("TEXTPANELTEXT").get(0));
			this.leftHash = hashW2LeftColumn;
			changed = true;
		}

		// The center text is stored under the tab the server marks as selected. With no selected
		// tab, the center column is ignored.
		if (selectedTab != null && this.getMiddleHash(selectedTab) != hashW2CenterColumn && content.get("W2_CENTER_COLUMN").getArray("TEXTPANELTEXT").size() > 0) {
			Protocol text = (Protocol)content.get("W2_CENTER_COLUMN").getArray("TEXTPANELTEXT").get(0);
			this.middle.put(selectedTab, TextPanelText.getTextPanelText(text));
			this.middleHashes.put(selectedTab, new Integer(hashW2CenterColumn));
			changed = true;
		}

		if ((this.rightHash != hashW2RightColumn) && content.get("W2_RIGHT_COLUMN").getArray("TEXTPANELTEXT").size() > 0) {
			this.right = TextPanelText.getTextPanelText((Protocol)content.get("W2_RIGHT_COLUMN").getArray("TEXTPANELTEXT").get(0));
			this.rightHash = hashW2RightColumn;
			changed = true;
		}

		return changed;
	}

	/**
	 * Maps the SHOW_PARAMETER constant to a drawing flag: FULL gives 4, TILED gives 1, and
	 * STRETCHED, any other value or a Whois2ProfileException give 0.
	 */
	private final int parseBackgroundFlag(Protocol select) {
		try {
			byte flag = select.getConstAsOrdinal("SHOW_PARAMETER");
			if (ProtocolConstants.matchesConst(flag, select, "SHOW_PARAMETER", "FULL")) {
				return 4;
			} else if (ProtocolConstants.matchesConst(flag, select, "SHOW_PARAMETER", "STRETCHED")) {
				return 0;
			} else if (ProtocolConstants.matchesConst(flag, select, "SHOW_PARAMETER", "TILED")) {
				return 1;
			} else {
				return 0;
			}
		} catch (Whois2ProfileException e) {
			return 0;
		}
	}

	/**
	 * A null tab is ignored. The value is autoboxed and replaces any earlier position for that
	 * tab.
	 */
	public void setScrollPos(String tab, int pos) {
		if (tab != null) {
			this.scrollPositions.put(tab, pos);
		}

	}

	public synchronized int getTabHash() {
		return this.tabHash;
	}

	public synchronized int getHeaderHash() {
		return this.headerHash;
	}

	public synchronized int getLeftHash() {
		return this.leftHash;
	}

	/**
	 * Returns 0 for a null id or a tab with no stored center text. This is what makes a first
	 * request ask for the full center column.
	 */
	public synchronized int getMiddleHash(String id) {
		if (id == null) {
			return 0;
		} else {
			Integer i = (Integer)this.middleHashes.get(id);
			return i == null ? 0 : i;
		}
	}

	public synchronized int getRightHash() {
		return this.rightHash;
	}

	/**
	 * Returns the profile's own list, not a copy, so a later updateValues clears and refills the
	 * same object.
	 */
	public synchronized List getTabs() {
		return this.tabs;
	}

	public synchronized String getEditCommand(String id) {
		try {
			Object command = this.editCommands.get(id);
			return command == null ? null : command.toString();
		} catch (Whois2ProfileException e) {
			return null;
		}
	}

	public synchronized TextPanelText getHeader() {
		return this.header;
	}

	public synchronized TextPanelText getLeft() {
		return this.left;
	}

	public synchronized TextPanelText getMiddle(String id) {
		try {
			return (TextPanelText)this.middle.get(id);
		} catch (Whois2ProfileException e) {
			return null;
		}
	}

	public synchronized TextPanelText getRight() {
		return this.right;
	}

	/**
	 * True only when getParent finds a stored parent for the id.
	 */
	public boolean hasParent(String id) {
		try {
			return this.getParent(id) != null;
		} catch (Whois2ProfileException e) {
			return false;
		}
	}

	public String getParent(String id) {
		Object parent = this.parents.get(id);
		return parent == null ? null : parent.toString();
	}

	/**
	 * Returns 0 for a tab whose position was never set.
	 */
	public int getScrollPosition(String tab) {
		try {
			Integer position = (Integer)this.scrollPositions.get(tab);
			return position == null ? 0 : position;
		} catch (Whois2ProfileException e) {
			return 0;
		}
	}

	public void setBackgroundImage(String image) {
		try {
			this.backgroundImage = image;
		} catch (Whois2ProfileException e) {
		}

	}

	public String getBackgroundImage() {
		return this.backgroundImage;
	}

	public void setBackgroundImageFlag(int flag) {
		try {
			this.backgroundImageFlag = flag;
		} catch (Whois2ProfileException e) {
		}

	}

	public int getBackgroundImageFlag() {
		return this.backgroundImageFlag;
	}

	public String getBackgroundAnimation() {
		return this.backgroundAnimation;
	}

	public boolean isCanSendMessage() {
		return this.canSendMessage;
	}
}
