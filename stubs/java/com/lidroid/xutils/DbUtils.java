// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps entities in an SQLite database of the app. The table is the entity's simple class name;
 * its columns are the entity's fields of type String, int, long, boolean, Integer, Long, Boolean
 * or Date; the field named "id" (else "_id") is the primary key, numbered by SQLite when it is 0.
 */
public class DbUtils {

    private final SQLiteDatabase db;

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    public static DbUtils create(Context context, String dbName) {
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(entityType)).append(" (");
        Field id = idField(entityType);
        for (Field field : columns(entityType)) {
            sql.append(quote(field.getName())).append(' ').append(sqlType(field.getType()));
            if (field.equals(id)) {
                sql.append(isAuto(field) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            sql.append(", ");
        }
        sql.setLength(sql.length() - 2);
        try {
            db.execSQL(sql.append(')').toString());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /** Inserts the entity (setting its new id when that was 0), or replaces the row with its id. */
    public void saveOrUpdate(Object entity) throws DbException {
        Class<?> type = entity.getClass();
        createTableIfNotExist(type);
        try {
            Field id = idField(type);
            ContentValues values = new ContentValues();
            for (Field field : columns(type)) {
                Object value = field.get(entity);
                if (field.equals(id) && isAuto(field) && (value == null || ((Number) value).longValue() == 0)) {
                    continue;
                }
                String column = quote(field.getName());
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Date) {
                    values.put(column, ((Date) value).getTime());
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else {
                    values.put(column, value.toString());
                }
            }
            long rowId = db.replaceOrThrow(table(type), null, values);
            if (id != null && isAuto(id) && !values.containsKey(quote(id.getName()))) {
                id.set(entity, id.getType() == int.class || id.getType() == Integer.class ? (Object) (int) rowId : (Object) rowId);
            }
        } catch (IllegalAccessException | RuntimeException e) {
            throw new DbException(e);
        }
    }

    /** Every row of the entity's table, in the order of their ids. */
    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        // When the table does not exist yet, this stub creates it and returns an empty list, where
        // xUtils 2 returns null.
        createTableIfNotExist(entityType);
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db.query(table(entityType), null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                T entity = entityType.getDeclaredConstructor().newInstance();
                for (Field field : columns(entityType)) {
                    int i = cursor.getColumnIndex(field.getName());
                    Class<?> t = field.getType();
                    if (i < 0 || cursor.isNull(i)) {
                        continue;
                    } else if (t == String.class) {
                        field.set(entity, cursor.getString(i));
                    } else if (t == Date.class) {
                        field.set(entity, new Date(cursor.getLong(i)));
                    } else if (t == boolean.class || t == Boolean.class) {
                        field.set(entity, cursor.getLong(i) != 0);
                    } else if (t == int.class || t == Integer.class) {
                        field.set(entity, cursor.getInt(i));
                    } else {
                        field.set(entity, cursor.getLong(i));
                    }
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DbException(e);
        }
        return list;
    }

    public void delete(Object entity) throws DbException {
        Class<?> type = entity.getClass();
        createTableIfNotExist(type);
        Field id = idField(type);
        try {
            db.delete(table(type), quote(id.getName()) + " = ?", new String[] {String.valueOf(id.get(entity))});
        } catch (IllegalAccessException | RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        createTableIfNotExist(entityType);
        try {
            db.delete(table(entityType), null, null);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /** Closes and deletes the whole database. */
    public void dropDb() throws DbException {
        try {
            // The connection is closed here, so later saves, finds and deletes on this DbUtils
            // fail with DbException; xUtils 2 instead drops each table and keeps the database
            // open.
            db.close();
            SQLiteDatabase.deleteDatabase(new File(db.getPath()));
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private static String table(Class<?> type) {
        return quote(type.getSimpleName());
    }

    /** Quoted, so that a name such as "order" is never read as an SQL keyword. */
    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> columns = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // A field of any other type, such as float, double or byte[], gets no column and
                // is neither saved nor loaded; xUtils 2 stores those types as well.
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && sqlType(field.getType()) != null) {
                    field.setAccessible(true);
                    columns.add(field);
                }
            }
        }
        return columns;
    }

    private static Field idField(Class<?> type) {
        Field underscored = null;
        for (Field field : columns(type)) {
            if (field.getName().equals("id")) {
                return field;
            }
            if (field.getName().equals("_id")) {
                underscored = field;
            }
        }
        return underscored;
    }

    private static boolean isAuto(Field id) {
        Class<?> t = id.getType();
        return t == int.class || t == long.class || t == Integer.class || t == Long.class;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        boolean integer = t == int.class || t == long.class || t == boolean.class
                || t == Integer.class || t == Long.class || t == Boolean.class || t == Date.class;
        return integer ? "INTEGER" : null;
    }
}
