package base;

/**
 * A job that a timeout queue runs once its time is up. The time is given in nanoseconds.
 */
public abstract class Timeoutable {
	private final long timeoutNanos;

	public Timeoutable(long timeoutNanos, String name) {
		this.timeoutNanos = timeoutNanos;
	}

	public long getTimeoutNanos() {
		return timeoutNanos;
	}

	public final void timeIsUp() {
		timeIsUpImpl();
	}

	public abstract void timeIsUpImpl();
}
