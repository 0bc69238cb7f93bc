/*
 * A small stand-in for the ORMDroid library (com.roscopeco.ormdroid, not served by any registry),
 * written for this app from its callers and backed by android.database.sqlite.
 */
package com.roscopeco.ormdroid;

import java.util.List;

/** The two reads the app makes on one entity type. */
public class Query<T extends Entity> {

	private final Class<T> type;

	Query(Class<T> type) {
		this.type = type;
	}

	/** At most 200 rows, highest id first. */
	public List<T> execute200OrderByIdDesc() {
		return Entity.load(type, null, null, "\"id\" DESC", "200");
	}

	/** The rows whose "pid" is pid, ordered by "sort" (then id). */
	public List<T> executeOrderBySort(int pid) {
		return Entity.load(type, "\"pid\" = ?", new String[] { String.valueOf(pid) }, "\"sort\", \"id\"", null);
	}
}
