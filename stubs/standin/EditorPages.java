package standin;

import base.module.Protocol;

/**
 * Stand-in for the chat server: the profile editor's pages (WHOIS2_EDIT) and their saving.
 */
public class EditorPages {
	private final ChatServer server;

	EditorPages(ChatServer server) {
		this.server = server;
	}

	/** Takes SAVE_W2E; returns false for other messages. */
	boolean handle(ChatServer.Session s, Protocol p) {
		return false;
	}

	/** Takes an edit command ("/w2edit group"); returns false for other texts. */
	boolean handleText(ChatServer.Session s, String text) {
		return false;
	}
}
