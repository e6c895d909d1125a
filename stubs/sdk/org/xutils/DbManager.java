// Stand-in for xUtils3's DbManager: stores @Table/@Column beans in SQLite (app databases dir) by reflection.
package org.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbManager {
    private final SQLiteOpenHelper helper;
    private final Map<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();

    DbManager(Context context, DaoConfig config) throws DbException {
        helper = new SQLiteOpenHelper(context, config.getDbName(), null, config.getDbVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            // A version change runs nothing here, while the library, given no upgrade listener,
            // drops every table.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        try {
            helper.getWritableDatabase();
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        if (config.getDbOpenListener() != null) {
            config.getDbOpenListener().onDbOpened(this);
        }
    }

    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public <T> Selector<T> selector(Class<T> entityType) throws DbException {
        return new Selector<T>(entityType);
    }

    /** Inserts the bean, or replaces the row that has the same id. */
    public void saveOrUpdate(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        try {
            ContentValues values = new ContentValues();
            for (int i = 0; i < table.fields.size(); i++) {
                putValue(values, table.columns.get(i), table.fields.get(i).get(entity));
            }
            if (table.idColumn != null && values.get(table.idColumn) == null) {
                throw new DbException("id is null: " + table.name + "." + table.idColumn);
            }
            getDatabase().insertWithOnConflict(quote(table.name), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Deletes every row of the bean class's table. */
    public void delete(Class<?> entityType) throws DbException {
        TableInfo table = table(entityType);
        try {
            getDatabase().delete(quote(table.name), null, null);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /**
     * Offers only findFirst over the row SQLite returns first, with no where, orderBy or findAll
     * as in the library.
     */
    public class Selector<T> {
        private final Class<T> entityType;

        Selector(Class<T> entityType) {
            this.entityType = entityType;
        }

        public T findFirst() throws DbException {
            TableInfo table = table(entityType);
            Cursor cursor = null;
            try {
                cursor = getDatabase().rawQuery("SELECT * FROM " + quote(table.name) + " LIMIT 1", null);
                if (!cursor.moveToFirst()) {
                    return null;
                }
                T entity = entityType.getDeclaredConstructor().newInstance();
                for (int i = 0; i < table.fields.size(); i++) {
                    int index = cursor.getColumnIndex(table.columns.get(i));
                    if (index >= 0 && !cursor.isNull(index)) {
                        Field field = table.fields.get(i);
                        field.set(entity, readValue(cursor, index, field.getType()));
                    }
                }
                return entity;
            } catch (Exception e) {
                throw new DbException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private static class TableInfo {
        String name;
        String idColumn;
        final List<Field> fields = new ArrayList<Field>();
        final List<String> columns = new ArrayList<String>();
    }

    /** Reads the annotations of a bean class once and creates its table if missing. */
    private synchronized TableInfo table(Class<?> type) throws DbException {
        TableInfo table = tables.get(type);
        if (table != null) {
            return table;
        }
        Table tableAnnotation = type.getAnnotation(Table.class);
        if (tableAnnotation == null) {
            throw new DbException("no @Table on " + type.getName());
        }
        table = new TableInfo();
        table.name = tableAnnotation.name();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table.name)).append(" (");
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                field.setAccessible(true);
                if (!table.columns.isEmpty()) {
                    sql.append(", ");
                }
                table.fields.add(field);
                table.columns.add(column.name());
                sql.append(quote(column.name())).append(' ').append(sqlType(field.getType()));
                if (column.isId()) {
                    table.idColumn = column.name();
                    sql.append(" PRIMARY KEY");
                }
            }
        }
        sql.append(')');
        try {
            getDatabase().execSQL(sql.toString());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        tables.put(type, table);
        return table;
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "TEXT";
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String[]) {
            JSONArray array = new JSONArray();
            for (String item : (String[]) value) {
                array.put(item == null ? JSONObject.NULL : item);
            }
            values.put(column, array.toString());
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer || value instanceof Long) {
            values.put(column, ((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else {
            values.put(column, value.toString());
        }
    }

    private static Object readValue(Cursor cursor, int index, Class<?> type) throws Exception {
        if (type == String[].class) {
            JSONArray array = new JSONArray(cursor.getString(index));
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.isNull(i) ? null : array.getString(i);
            }
            return result;
        }
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        }
        if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        }
        if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        }
        return cursor.getString(index);
    }

    public static class DaoConfig {
        private String dbName = "xUtils.db";
        private int dbVersion = 1;
        private DbOpenListener dbOpenListener;

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public String getDbName() {
            return dbName;
        }

        public DaoConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }

        public int getDbVersion() {
            return dbVersion;
        }

        public DaoConfig setDbOpenListener(DbOpenListener dbOpenListener) {
            this.dbOpenListener = dbOpenListener;
            return this;
        }

        public DbOpenListener getDbOpenListener() {
            return dbOpenListener;
        }
    }

    public interface DbOpenListener {
        void onDbOpened(DbManager db);
    }
}
