package unnamed;

import base.module.Protocol;
import base.module.Server;

import java.awt.event.ActionListener;

/**
 * Takes the messages of its types from the chat server.
 */
public interface MessageHandler extends ActionListener {
	void init(Server server, Protocol protocol);

	/** Returns true when the message was taken. */
	boolean treat(Protocol protocol);

	void show();
}
