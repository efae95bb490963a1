/*
 * Operations a frame offers: its id, active tab, per-nick requested marks, and showing a profile.
 */
package unnamed;

public interface Whois2FrameCallback {
	void updateProfile(String nick, String tabId);

	int getID();

	boolean wasRequested(String nick);

	void displayProfile(String nick, String tabId);

	void setRequested(String nick);

	String getActiveTab();
}
