/*
 * An eagerly created singleton that holds a sorted set of string ids; adding a duplicate has no
 * effect.
 */
package app.ar;

import java.util.Set;
import java.util.TreeSet;

public class IdSetRegistry {

	private static IdSetRegistry instance = new IdSetRegistry();

	private Set ids = new TreeSet();

	private IdSetRegistry() {
	}

	public static IdSetRegistry getInstance() {
		return instance;
	}

	public void addId(String id) {
		ids.add(id);
	}

	public void removeId(String id) {
		ids.remove(id);
	}

	public boolean hasId(String id) {
		return ids.contains(id);
	}

}
