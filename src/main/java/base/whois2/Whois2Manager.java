/*
 * Contract for the component that requests profiles from the server, hands received profiles to
 * open windows, and tracks those windows. requestProfile comes in overloads that range from a nick
 * plus window to a full form carrying every cached section hash. The profile cache calls the full
 * form, then later calls pushProfileToWindows and wasRequested when content arrives. getProfile
 * and clearCache give access to the cached profiles.
 */
package base.whois2;

import base.module.Protocol;

import java.util.Vector;

public interface Whois2Manager {
	void windowClosed(int windowId);

	void requestProfile(String nick, int windowId, boolean newWindow, boolean getAll);

	void requestProfile(String nick, String tabId, int page, boolean newWindow, boolean getAll);

	void requestProfile(String nick, String tabId, int page, int windowId, boolean newWindow, boolean updateOnlyCenterColumn, boolean getAll, boolean adminGetAllFromCache);

	void requestProfile(String nick, String tabId, int page, int windowId, boolean newWindow, boolean updateOnlyCenterColumn, boolean getAll, boolean adminGetAllFromCache, String sourceId);

	/**
	 * The five hash arguments let the receiver report which sections are already cached. If cached
	 * is false, every hash is 0.
	 */
	void requestProfile(String nick, boolean cached, int tabHash, int headerHash, int leftHash, int middleHash, int rightHash, int windowId, String lastViewedNick, String tabId, int page, boolean newWindow, boolean updateOnlyCenterColumn, boolean getAll, boolean adminGetAllFromCache, String sourceId);

	void pushProfileToWindows(String nick, int windowId, String tabId, boolean wasRequested);

	Whois2Profile getProfile(String nick, int windowId, String lastViewedNick, boolean requestMissing, String tabId, int page, boolean getAll, String sourceId);

	Whois2Profile getProfile(String nick);

	void updateLastActiveWindow(String tabId);

	void treatMessage(Protocol message);

	String getLastViewedNick();

	Vector<Whois2Frame> getOpenWhois2Frames();

	void clearCache();

	void upateCache();

	boolean wasRequested(String nick, int windowId);

	Vector<Whois2Frame> getOpenWhois2Frames(String nick);
}
