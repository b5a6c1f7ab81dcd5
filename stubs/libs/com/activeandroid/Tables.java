// Part of the ActiveAndroid stand-in written for the PowerPlate project (not
// the vendor's code; the vendor has no such class): the SQL and reflection
// behind Model.save() and the Select/Delete queries. Not for app code.
// A model's table is made from its @Table/@Column annotations with
// CREATE TABLE IF NOT EXISTS before each use, so no list of model classes is
// needed and a table dropped by a rolled-back transaction comes back.
// Field types: String (TEXT), boolean/int/long (INTEGER), float/double (REAL).
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class Tables {

    private static final String ID = "Id";

    private Tables() {
    }

    /** All rows of the model's table, in Id order. */
    public static <T extends Model> List<T> selectAll(Class<T> type) {
        SQLiteDatabase db = open(type);
        List<Field> columns = columns(type);
        List<T> rows = new ArrayList<>();
        try (Cursor c = db.query(quote(tableName(type)), null, null, null, null, null, ID)) {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (c.moveToNext()) {
                T row = constructor.newInstance();
                row.id = c.getLong(c.getColumnIndexOrThrow(ID));
                for (Field f : columns) {
                    int i = c.getColumnIndex(f.getAnnotation(Column.class).name());
                    if (i >= 0 && !c.isNull(i)) {
                        read(c, i, f, row);
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load " + type.getName(), e);
        }
        return rows;
    }

    /** Deletes all rows of the model's table. */
    public static void deleteAll(Class<? extends Model> type) {
        open(type).delete(quote(tableName(type)), null, null);
    }

    static Long save(Model model) {
        Class<? extends Model> type = model.getClass();
        SQLiteDatabase db = open(type);
        String table = quote(tableName(type));
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(type)) {
                put(values, f.getAnnotation(Column.class).name(), f.get(model));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot save " + type.getName(), e);
        }
        if (model.id != null
                && db.update(table, values, ID + "=?", new String[] {model.id.toString()}) > 0) {
            return model.id;
        }
        long rowId = db.insert(table, null, values);
        model.id = rowId == -1 ? null : rowId;
        return model.id;
    }

    private static SQLiteDatabase open(Class<? extends Model> type) {
        SQLiteDatabase db = ActiveAndroid.database();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(quote(tableName(type)))
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : columns(type)) {
            sql.append(", ").append(quote(f.getAnnotation(Column.class).name()))
                    .append(' ').append(sqlType(f));
        }
        db.execSQL(sql.append(')').toString());
        return db;
    }

    private static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        return table.name();
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static String sqlType(Field f) {
        Class<?> t = f.getType();
        if (t == String.class) {
            return "TEXT";
        }
        if (t == boolean.class || t == int.class || t == long.class) {
            return "INTEGER";
        }
        if (t == float.class || t == double.class) {
            return "REAL";
        }
        // Boxed fields such as Integer, and any other field type, throw here, whereas
        // ActiveAndroid also stores boxed numbers, dates, enums and Model references.
        throw new IllegalArgumentException("unsupported column type " + t + " of " + f);
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else {
            values.put(column, (String) value);
        }
    }

    private static void read(Cursor c, int i, Field f, Model row) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (t == String.class) {
            f.set(row, c.getString(i));
        } else if (t == boolean.class) {
            f.setBoolean(row, c.getInt(i) != 0);
        } else if (t == int.class) {
            f.setInt(row, c.getInt(i));
        } else if (t == long.class) {
            f.setLong(row, c.getLong(i));
        } else if (t == float.class) {
            f.setFloat(row, c.getFloat(i));
        } else if (t == double.class) {
            f.setDouble(row, c.getDouble(i));
        }
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }
}
