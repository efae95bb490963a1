package base.module;

import java.util.Hashtable;

/**
 * A plug-in that the client loads by class name from a LOAD_MODULE message.
 */
public interface Module {
	boolean init(String chatName, Server server, Channel channel, Protocol message, Hashtable config);

	void kill();

	/** Receives each message that no handler of the client took. */
	void treat(Protocol message);

	String getModuleID();

	boolean ignoreForReuseWindowCount();

	boolean makesLayoutChanges();

	void setConnected(boolean connected);
}
