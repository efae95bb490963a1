package base;

/**
 * A job that a timeout queue runs once its time is up. The time is given in nanoseconds.
 */
public abstract class Timeoutable {
	private final long timeoutNanos;
	private final String name;

	public Timeoutable(long timeoutNanos, String name) {
		this.timeoutNanos = timeoutNanos;
		this.name = name;
	}

	public long getTimeoutNanos() {
		return timeoutNanos;
	}

	public String getName() {
		return name;
	}

	public final void timeIsUp() {
		timeIsUpImpl();
	}

	public abstract void timeIsUpImpl();
}
