/*
 * Keeps an SQLite database handle, given at construction, for subclasses to use.
 */
package ru.gg.lib.db;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseHolder {

    protected SQLiteDatabase database = null;

    public DatabaseHolder(SQLiteDatabase database) {
        this.database = database;
    }
}
