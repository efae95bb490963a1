package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The client's settings and the helpers the windows share: colours, fonts, image name modifiers,
 * delayed jobs on the Swing thread.
 */
public class ClientSettings {
	public static boolean advancedGraphics = !Boolean.getBoolean("chat.simpleGraphics");
	public static boolean doubleBufferingEnabled = advancedGraphics;
	public static boolean debugEnabled = Boolean.getBoolean("chat.debug");
	public static int javaMajorVersion = parseMajorVersion(System.getProperty("java.specification.version", "1.8"));
	public static int javaUpdateVersion = parseUpdateVersion(System.getProperty("java.version", ""));

	private static final Map<String, Timer> tasks = new HashMap<String, Timer>();

	private static int parseMajorVersion(String spec) {
		try {
			return Integer.parseInt(spec.startsWith("1.") ? spec.substring(2) : spec);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int parseUpdateVersion(String version) {
		int i = version.indexOf('_');
		try {
			return i < 0 ? 0 : Integer.parseInt(version.substring(i + 1).replaceAll("[^0-9].*", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** "r,g,b" or "r,g,b,a"; null when it cannot be read. */
	public static Color parseColor(String s) {
		if (s == null) {
			return null;
		}
		String[] p = s.split(",");
		try {
			if (p.length == 3) {
				return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
			}
			if (p.length == 4) {
				return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()));
			}
		} catch (IllegalArgumentException e) {
		}
		return null;
	}

	public static Font getFont(boolean bold, boolean italic, int size) {
		return new Font("SansSerif", (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), size);
	}

	/**
	 * Reads the modifiers of an image name, written after "..." and separated by dots:
	 * "present1...w_40.h_45.my_-6.png" gives w 40, h 45 and my -6 as Integers; a modifier without
	 * a value ("mirror") maps to Boolean.TRUE.
	 */
	public static Hashtable parseImageInfo(String name) {
		Hashtable info = new Hashtable();
		int start = name == null ? -1 : name.indexOf("...");
		if (start < 0) {
			return info;
		}
		String mods = name.substring(start + 3);
		int ext = mods.lastIndexOf('.');
		if (ext >= 0) {
			mods = mods.substring(0, ext);
		}
		for (String m : mods.split("\\.")) {
			if (m.length() == 0) {
				continue;
			}
			int u = m.indexOf('_');
			if (u < 0) {
				info.put(m, Boolean.TRUE);
			} else {
				String v = m.substring(u + 1);
				try {
					info.put(m.substring(0, u), Integer.valueOf(v));
				} catch (NumberFormatException e) {
					info.put(m.substring(0, u), v);
				}
			}
		}
		return info;
	}

	public static Frame getParentFrame(Component c) {
		while (c != null && !(c instanceof Frame)) {
			c = c.getParent();
		}
		return (Frame) c;
	}

	/** Shows the window of c and brings it in front of the others. */
	public static void bringToFront(Component c) {
		Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
		if (w == null) {
			return;
		}
		if (w instanceof Frame && ((Frame) w).getState() == Frame.ICONIFIED) {
			((Frame) w).setState(Frame.NORMAL);
		}
		w.setVisible(true);
		w.toFront();
	}

	public static void refreshComponent(Component c) {
		c.invalidate();
		c.validate();
		c.repaint();
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs job once on the Swing thread after delay ms. */
	public static void runLater(long delay, final Runnable job) {
		Timer t = new Timer((int) delay, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				job.run();
			}
		});
		t.setRepeats(false);
		t.start();
	}

	/** Runs the task once after its delay; a pending task of the same name is dropped. */
	public static void schedule(final NamedDelayedTask task) {
		final Timer t = new Timer((int) task.delay, null);
		t.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				synchronized (tasks) {
					if (tasks.get(task.name) != t) {
						return;
					}
					tasks.remove(task.name);
				}
				task.job.run();
			}
		});
		t.setRepeats(false);
		synchronized (tasks) {
			Timer old = tasks.put(task.name, t);
			if (old != null) {
				old.stop();
			}
		}
		t.start();
	}

	public static void cancelTask(String name) {
		synchronized (tasks) {
			Timer old = tasks.remove(name);
			if (old != null) {
				old.stop();
			}
		}
	}
}
