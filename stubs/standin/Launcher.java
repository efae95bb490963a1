// Stand-in for the chat server, which is not part of this project (see README).
package standin;

import base.GroupChat;

import java.io.File;

/**
 * Starts the stand-in chat server and the client against it: Launcher port nick [channel].
 */
public class Launcher {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4711;
		String nick = args.length > 1 ? args[1] : "alice";
		String channel = args.length > 2 ? args[2] : "Lobby";
		int bound = new ChatServer(new File("stubs/data")).start(port);
		ChatServer.log("listening on port " + bound);
		GroupChat.main(new String[] { "localhost", String.valueOf(bound), nick, channel });
	}
}
