package standin;

/**
 * Stand-in for the chat server: the Christmas-tree rooms, their module and the shop.
 */
public class Rooms {
	private final ChatServer server;

	Rooms(ChatServer server) {
		this.server = server;
	}

	/** Loads the room module into the client and sends the room config. */
	void onLogin(ChatServer.Session s) {
	}

	/** Sends the room of nick when tab is the room tab. */
	void onProfileServed(ChatServer.Session s, String nick, String tab) {
	}

	/** Takes the room's and the shop's commands; returns false for other texts. */
	boolean handleText(ChatServer.Session s, String text) {
		return false;
	}
}
