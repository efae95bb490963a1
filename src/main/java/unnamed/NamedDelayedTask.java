package unnamed;

/**
 * A job run once after a delay; a task scheduled under a name replaces the pending one of that
 * name (see ClientSettings.schedule).
 */
public class NamedDelayedTask {
	public final long delay;
	public final String name;
	public final Runnable job;

	public NamedDelayedTask(long delay, String name, Runnable job) {
		this.delay = delay;
		this.name = name;
		this.job = job;
	}
}
