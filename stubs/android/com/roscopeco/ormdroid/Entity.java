/*
 * A small stand-in for the ORMDroid library (com.roscopeco.ormdroid, not served by any registry),
 * written for this app from its callers and backed by android.database.sqlite.
 */
package com.roscopeco.ormdroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Base of the stored models. Every non-static, non-transient field the model class declares is a
 * column of the table named after the class in lower case; the model's int field "id" is the key.
 */
public abstract class Entity {

	private static SQLiteDatabase db;
	private static final Set<Class<?>> created = new HashSet<>();

	private transient boolean mTransient = true;

	/** Opens (creating it if needed) the database "hseq.db"; a no-op while it is already open. */
	public static synchronized void initialize(Context context) {
		if (db != null && db.isOpen() && db.getPath().equals(context.getDatabasePath("hseq.db").getPath())) return;
		db = context.openOrCreateDatabase("hseq.db", Context.MODE_PRIVATE, null);
		created.clear();
	}

	public static <T extends Entity> Query<T> query(Class<T> type) {
		return new Query<>(type);
	}

	public void setTransient(boolean value) {
		mTransient = value;
	}

	/** Inserts the entity when transient (and sets its id), else updates its row; returns the id. */
	public int save() {
		try {
			ContentValues values = new ContentValues();
			for (Field f : fields(getClass())) {
				if (!f.getName().equals("id")) values.putObject(quote(f.getName()), f.get(this));
			}
			if (mTransient) {
				idField().setInt(this, (int) db.insertOrThrow(table(getClass()), null, values));
				mTransient = false;
			} else {
				db.update(table(getClass()), values, "\"id\" = ?", new String[] { "" + idField().getInt(this) });
			}
			return idField().getInt(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void delete() {
		try {
			db.delete(table(getClass()), "\"id\" = ?", new String[] { "" + idField().getInt(this) });
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Rows of type matching where/args (null for all), in orderBy order, at most limit (null: all). */
	static <T extends Entity> List<T> load(Class<T> type, String where, String[] args, String orderBy, String limit) {
		List<T> list = new ArrayList<>();
		try (Cursor c = db.query(table(type), null, where, args, null, null, orderBy, limit)) {
			while (c.moveToNext()) {
				T entity = type.getDeclaredConstructor().newInstance();
				for (Field f : fields(type)) {
					int i = c.getColumnIndexOrThrow(f.getName());
					if (!c.isNull(i)) f.set(entity, read(c, i, f.getType()));
				}
				entity.setTransient(false);
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == String.class) return c.getString(i);
		if (t == long.class) return c.getLong(i);
		if (t == boolean.class) return c.getInt(i) != 0;
		if (t == double.class) return c.getDouble(i);
		if (t == float.class) return c.getFloat(i);
		return c.getInt(i);
	}

	/** The quoted table name; creates the table on its first use since initialize. */
	private static synchronized String table(Class<?> type) {
		String name = quote(type.getSimpleName().toLowerCase(Locale.ROOT));
		if (created.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : fields(type)) {
				Class<?> t = f.getType();
				if (f.getName().equals("id")) continue;
				sql.append(", ").append(quote(f.getName())).append(t == String.class ? " TEXT" : t == double.class || t == float.class ? " REAL" : " INTEGER");
			}
			db.execSQL(sql.append(")").toString());
		}
		return name;
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> list = new ArrayList<>();
		for (Field f : type.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
			f.setAccessible(true);
			list.add(f);
		}
		return list;
	}

	private Field idField() throws NoSuchFieldException {
		Field f = getClass().getDeclaredField("id");
		f.setAccessible(true);
		return f;
	}

	private static String quote(String identifier) {
		return "\"" + identifier + "\"";
	}
}
