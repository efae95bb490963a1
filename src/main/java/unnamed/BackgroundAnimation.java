package unnamed;

import ani.Stage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Plays a profile's background animation on a stage until stopped: the value is a list of frame
 * images separated by "<>", each shown as the stage's background for a second, in turn.
 */
public class BackgroundAnimation {
	private static final int FRAME_MS = 1000;

	private final Stage stage;
	private final String animation;
	private final String nickName;
	private final List<String> frames = new ArrayList<String>();
	private final Timer timer;
	private int next;

	public BackgroundAnimation(Stage stage, String animation, String nickName) {
		this.stage = stage;
		this.animation = animation;
		this.nickName = nickName;
		if (animation != null) {
			for (String f : animation.split("<>")) {
				if (f.trim().length() > 0) {
					frames.add(f.trim());
				}
			}
		}
		timer = new Timer(FRAME_MS, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showNext();
			}
		});
		if (!frames.isEmpty()) {
			showNext();
			if (frames.size() > 1) {
				timer.start();
			}
		}
	}

	private void showNext() {
		if (SwingUtilities.getWindowAncestor(stage) != null && !stage.isDisplayable()) {
			stop();
			return;
		}
		stage.setBackgroundImage(frames.get(next));
		next = (next + 1) % frames.size();
	}

	public String getAnimation() {
		return animation;
	}

	public String getNickName() {
		return nickName;
	}

	public void stop() {
		timer.stop();
	}
}
