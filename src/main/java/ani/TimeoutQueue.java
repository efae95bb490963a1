package ani;

import base.Timeoutable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Runs each added job on the Swing thread once its time is up.
 */
public class TimeoutQueue {
	public boolean add(final Timeoutable job) {
		Timer t = new Timer((int) Math.max(0, job.getTimeoutNanos() / 1000000L), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				job.timeIsUp();
			}
		});
		t.setRepeats(false);
		t.start();
		return true;
	}
}
