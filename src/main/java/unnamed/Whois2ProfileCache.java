/*
 * Contract for a per-nick profile store that handles server messages, requests missing profiles,
 * and re-requests profiles for open frames.
 */
package unnamed;

import base.module.Protocol;
import base.whois2.Whois2Profile;

public interface Whois2ProfileCache {
	void treatMessage(Protocol message, int windowId);

	Whois2Profile getOrRequestProfile(String nick, int windowId, String lastViewedNick, boolean requestMissing, String tabId, int page, boolean getAll, String sourceId);

	void clearCache();

	void refreshFrames();

	Whois2Profile getProfile(String nick);
}
