package base;

import base.module.Channel;

import unnamed.ChatFrame;

/**
 * The channel window: the channel's name as title and one input line.
 */
public class GroupFrame extends ChatFrame implements Channel {
	private static final long serialVersionUID = 1L;
	private final String channelName;

	public GroupFrame(String channelName) {
		this.channelName = channelName;
		setTitle(channelName);
	}

	public String getChannelName() {
		return channelName;
	}
}
