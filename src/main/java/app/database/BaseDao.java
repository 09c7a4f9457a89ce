package app.database;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Base of the DAOs: holds the database and reads a named column of the current cursor row. A SQL
 * NULL reads as null.
 */
public class BaseDao {

    protected SQLiteDatabase db;

    public BaseDao(SQLiteDatabase db) {
        this.db = db;
    }

    protected Integer getInteger(Cursor cr, String column) {
        int index = cr.getColumnIndex(column);
        return cr.isNull(index) ? null : cr.getInt(index);
    }

    protected Long getLong(Cursor cr, String column) {
        int index = cr.getColumnIndex(column);
        return cr.isNull(index) ? null : cr.getLong(index);
    }

    protected Double getDouble(Cursor cr, String column) {
        int index = cr.getColumnIndex(column);
        return cr.isNull(index) ? null : cr.getDouble(index);
    }

    protected String getString(Cursor cr, String column) {
        return cr.getString(cr.getColumnIndex(column));
    }
}
