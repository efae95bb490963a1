package base.module;

import base.AppletCommandObserver;
import base.ClientConfig;
import base.KImage;
import base.whois2.Whois2Manager;

import java.awt.Component;
import java.awt.Frame;

/**
 * What a module and the windows may ask of the chat client.
 */
public interface Server {
	/** Writes a message to the chat server. */
	void put(Protocol p);

	/** Sends a text line to a channel; a null channel means the last one sent to. */
	void send(String channel, String text);

	void addAppletCommandObserver(String action, AppletCommandObserver observer);

	/** A "/action cmd params" text goes to the observer of its action first, else it is sent. */
	void executeChatFunction(String text, Channel channel, Frame frame, boolean quiet, boolean userInput, boolean forced);

	ClientConfig getClientConfig();

	KImage getImageFromCacheOrInitAsyncLoading(String path, Component observer);

	String getNick();

	/** The factory of new messages. */
	Protocol getProtocolTranscoder();

	Whois2Manager getW2Manager();
}
