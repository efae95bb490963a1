package unnamed;

import ani.Stage;

/**
 * Plays a profile's background animation on a stage until stopped.
 */
public class BackgroundAnimation {
	private final String animation;
	private final String nickName;

	public BackgroundAnimation(Stage stage, String animation, String nickName) {
		this.animation = animation;
		this.nickName = nickName;
	}

	public String getAnimation() {
		return animation;
	}

	public String getNickName() {
		return nickName;
	}

	public void stop() {
	}
}
