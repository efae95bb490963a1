package base;

import java.util.HashSet;
import java.util.Set;

/**
 * The features the server has switched on for this client.
 */
public class ClientConfig {
	private final Set<String> features = new HashSet<String>();

	public synchronized void setFeatures(Set<String> names) {
		features.clear();
		features.addAll(names);
	}

	public synchronized boolean hasFeature(String name) {
		return features.contains(name);
	}
}
