/*
 * Keeps one Whois2Profile per nick and drives requests through a Whois2Manager.
 * getOrRequestProfile returns the cached profile, or a blank one, and may ask the manager for
 * content, sending the hashes it already holds. treatMessage stores incoming content and pushes it
 * to windows, or re-requests on an update notice. refreshFrames re-requests each cached nick for a
 * frame showing it. parsePage pulls a page number out of cached center text.
 */
package unnamed;

import base.TextPanelText;
import base.module.Protocol;
import base.whois2.Whois2CacheImplException;
import base.whois2.Whois2Frame;
import base.whois2.Whois2Manager;
import base.whois2.Whois2Profile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Whois2ProfileCacheImpl implements Whois2ProfileCache {
	private static final String PAGE_MARKER;
	private static final Pattern PAGE_PATTERN;
	/**
	 * Nick to Whois2Profile. Entries are only added by treatMessage.
	 */
	private Map profiles = new HashMap();
	private Whois2Manager manager;

	public Whois2ProfileCacheImpl(Whois2Manager whois2Manager) {
		this.manager = whois2Manager;
	}

	@Override
	public Whois2Profile getOrRequestProfile(String nick, int windowId, String lastViewedNick, boolean requestMissing, String tabId, int page, boolean getAll, String sourceId) {
		try {
			// A blank profile made here is not put into the map, so its hashes are all 0 and the
			// request fetches every section.
			Whois2Profile profile = (Whois2Profile)this.profiles.get(nick);
			boolean cached = true;
			if (profile == null) {
				profile = new Whois2Profile(nick);
				cached = false;
			}

			// page -1 means the page number is read from the cached middle text. windowId -1 asks
			// the manager for a new window.
			if (requestMissing) {
				if (page == -1) {
					page = this.parsePage(profile, tabId);
				}

				// Passes updateOnlyCenterColumn and adminGetAllFromCache as false. A windowId of
				// -1 sets newWindow.
				this.manager.requestProfile(nick, cached, profile.getTabHash(), profile.getHeaderHash(), profile.getLeftHash(), profile.getMiddleHash(tabId), profile.getRightHash(), windowId, lastViewedNick, tabId, page, windowId == -1, false, getAll, false, sourceId);
			}

			return profile;
		} catch (Whois2CacheImplException e) {
			return null;
		}
	}

	// Reads the page number enclosed by the page markers in the middle panel text.
	public int parsePage(Whois2Profile profile, String tab) {
		// Returns 0 when the tab has no center text, the text is null, or no marker pair is found.
		try {
			TextPanelText middle = profile.getMiddle(tab);
			if (middle == null) {
				return 0;
			} else {
				String text = middle.text;
				if (text == null) {
					return 0;
				} else {
					Matcher m = PAGE_PATTERN.matcher(text);
					if (!m.find()) {
						return 0;
					} else {
						// Takes only the first match. Example: marker, 12, marker gives 12. Digits
						// too large for an int throw, are printed and give 0.
						return Integer.parseInt(m.group(1));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public Whois2Profile getProfile(String nick) {
		try {
			return (Whois2Profile)this.profiles.get(nick);
		} catch (Whois2CacheImplException e) {
			return null;
		}
	}

	@Override
	public void treatMessage(Protocol message, int windowId) {
		String nick = message.getString("NICK");
		Whois2Profile profile = (Whois2Profile)this.profiles.get(nick);
		// An update notice only re-requests the profile for frames already showing it. It never
		// creates a profile.
		if (message.isType("SERVE_W2_UPDATE")) {
			if (profile != null) {
				Iterator frames = this.manager.getOpenWhois2Frames().iterator();

				while(frames.hasNext()) {
					Whois2Frame frame = (Whois2Frame)frames.next();
					// Frames are matched by object identity with the cached profile, not by nick.
					if (frame.getProfile() == profile) {
						String tab = frame.getActiveTab();
						// The request goes by the window's id; with an active tab also by that tab
						// and its cached page.
						if (tab == null) {
							this.manager.requestProfile(nick, frame.getID(), false, true);
						} else {
							int page = this.parsePage(profile, tab);
							this.manager.requestProfile(nick, tab, page, frame.getID(), false, false, true, false);
						}
					}
				}
			}
		} else {
			// Any other message type creates and stores the profile if it is missing.
			if (profile == null) {
				profile = new Whois2Profile(nick);
				this.profiles.put(nick, profile);
			}

			boolean wasRequested = message.getBoolean("WAS_REQUESTED");
			// updateValues comes first so it always runs. The other tests only decide whether to
			// push when nothing changed: a pending request, a negative window id, or the server's
			// WAS_REQUESTED flag.
			if (profile.updateValues(message) || this.manager.wasRequested(nick, windowId) || windowId < 0 || wasRequested) {
				this.manager.pushProfileToWindows(nick, windowId, message.get("W2_CONTENT").get("W2_SELECTED_CENTER_TAB").getString("STRING_ID"), wasRequested);
			}
		}

	}

	@Override
	public void clearCache() {
		// Clears the old map and then replaces it, so code still holding the old map sees it
		// empty.
		try {
			this.profiles.clear();
			this.profiles = new HashMap();
		} catch (Whois2CacheImplException e) {
		}

	}

	@Override
	public void refreshFrames() {
		try {
			// Re-requests each cached nick at most once, for the first open frame whose
			// last-viewed nick equals it. The break stops further frames.
			Iterator entry = this.profiles.keySet().iterator();
			Vector frames = this.manager.getOpenWhois2Frames();

			while(entry.hasNext()) {
				Object key = entry.next();
				if (key != null) {
					for(int i = 0; i < frames.size(); ++i) {
						Whois2Frame frame = (Whois2Frame)frames.get(i);
						if (frame != null && key.equals(frame.getLastViewedNick())) {
							String tab = frame.getActiveTab();
							// A page of -1 makes getOrRequestProfile read the page from the cached
							// center text of the frame's active tab.
							this.getOrRequestProfile(String.valueOf(key), frame.getID(), null, true, tab, -1, true, "w2_updateCacheEntry");
							break;
						}
					}
				}
			}
		} catch (Whois2CacheImplException e) {
		}

	}

	static {
		// Quoting makes the braces and bar in the marker match literally. The pattern captures the
		// decimal digits between two copies of it.
		PAGE_MARKER = Pattern.quote("°>{definetext|page}<°");
		PAGE_PATTERN = Pattern.compile(PAGE_MARKER + "([0-9]+)" + PAGE_MARKER);
	}
}
