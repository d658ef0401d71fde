// Stands in for xUtils 2's DbUtils: keeps beans in SQLite, a table per class, a column per field, an int or long `id` field as the key.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {
    private static final String DB_NAME = "xUtils.db";
    private static final String ID = "id";
    private static final Map<Class<?>, String> SQL_TYPES = new HashMap<Class<?>, String>();

    static {
        for (Class<?> type : new Class<?>[]{int.class, Integer.class, long.class, Long.class, boolean.class, Boolean.class}) {
            SQL_TYPES.put(type, "INTEGER");
        }
        for (Class<?> type : new Class<?>[]{float.class, Float.class, double.class, Double.class}) {
            SQL_TYPES.put(type, "REAL");
        }
        SQL_TYPES.put(String.class, "TEXT");
    }

    private static DbUtils instance;
    private final SQLiteDatabase db;
    private final Set<Class<?>> tables = new HashSet<Class<?>>();

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    /** One open database per database file. */
    public static synchronized DbUtils create(Context context) {
        String path = context.getDatabasePath(DB_NAME).getPath();
        if (instance == null || !instance.db.isOpen() || !path.equals(instance.db.getPath())) {
            instance = new DbUtils(context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
        }
        return instance;
    }

    /** Inserts a new row; an id of 0 is left to the database, and the id it gives is set on the bean. */
    public void save(Object entity) throws DbException {
        try {
            long rowId = db.insertOrThrow(table(entity.getClass()), null, values(entity));
            Field id = idField(entity.getClass());
            if (id != null && isUnset(id.get(entity))) {
                // Unlike xUtils, where save leaves the bean's id as it is and only saveBindingId
                // writes the new id back, this stub's save also sets it.
                id.set(entity, id.getType() == long.class || id.getType() == Long.class ? (Object) rowId : (Object) (int) rowId);
            }
        } catch (SQLException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /** Replaces the row with the bean's id, or inserts the bean when its id is 0. */
    public void saveOrUpdate(Object entity) throws DbException {
        try {
            Field id = idField(entity.getClass());
            if (id == null || isUnset(id.get(entity))) {
                save(entity);
            } else {
                db.replaceOrThrow(table(entity.getClass()), null, values(entity));
            }
        } catch (SQLException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        // A table that does not exist yet is created by table() and gives an empty list here,
        // whereas xUtils returns null from findAll and findFirst when the table is missing.
        return query(selector, null);
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> rows = query(selector, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        try {
            db.delete(table(entityType), null, null);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> query(Selector selector, String limit) throws DbException {
        Class<?> type = selector.getEntityType();
        List<T> rows = new ArrayList<T>();
        try (Cursor cursor = db.query(table(type), null, selector.getWhere(), selector.getWhereArgs(), null, null, null, limit)) {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Object entity = constructor.newInstance();
                for (Field field : columns(type)) {
                    int i = cursor.getColumnIndex(field.getName());
                    if (i >= 0 && !cursor.isNull(i)) {
                        field.set(entity, read(cursor, i, field.getType()));
                    }
                }
                rows.add((T) entity);
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new DbException(e);
        }
        return rows;
    }

    /** The table of a bean class, created on first use. */
    private String table(Class<?> type) {
        String name = type.getName().replace('.', '_');
        if (!tables.contains(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + name + "\" (");
            Field id = idField(type);
            for (Field field : columns(type)) {
                sql.append('"').append(field.getName()).append("\" ")
                        .append(field.equals(id) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : SQL_TYPES.get(field.getType())).append(',');
            }
            sql.setCharAt(sql.length() - 1, ')');
            db.execSQL(sql.toString());
            tables.add(type);
        }
        return name;
    }

    /** The instance fields of a storable type (numbers, booleans, strings), superclasses included. */
    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Fields of any other type, such as Date, byte[], char or short, are skipped
                // without error here, while xUtils stores them through its column converters.
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && SQL_TYPES.containsKey(field.getType())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field idField(Class<?> type) {
        for (Field field : columns(type)) {
            Class<?> t = field.getType();
            // Only a field named id counts as the key here; xUtils also takes a field named _id or
            // one marked @Id.
            if (ID.equals(field.getName()) && (t == int.class || t == Integer.class || t == long.class || t == Long.class)) {
                return field;
            }
        }
        return null;
    }

    private static boolean isUnset(Object id) {
        return id == null || ((Number) id).longValue() == 0;
    }

    /** The bean's columns; an unset id is left out so that the database numbers the row. */
    private static ContentValues values(Object entity) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        Field id = idField(entity.getClass());
        for (Field field : columns(entity.getClass())) {
            Object value = field.get(entity);
            String name = field.getName();
            if (field.equals(id) && isUnset(value)) {
                continue;
            }
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value);
            } else if (value instanceof Float || value instanceof Double) {
                values.put(name, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                values.put(name, ((Number) value).longValue());
            } else {
                values.put(name, (String) value);
            }
        }
        return values;
    }

    private static Object read(Cursor cursor, int i, Class<?> type) {
        if (type == String.class) {
            return cursor.getString(i);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(i);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(i);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(i);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(i);
        }
        return cursor.getInt(i) != 0;
    }
}
