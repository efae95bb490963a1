package base.module;

/**
 * A chat channel the client has joined.
 */
public interface Channel {
	String getChannelName();
}
