/*
 * A SQLiteOpenHelper for the starred-items database that hands schema work to its owning
 * StarredDatabase. On creation it either passes an existing "list" table and the owner's prefs to
 * StarredDatabase, or creates the schema for the owner's language. Version upgrades are only
 * logged.
 */
package com.lannora.dictroid.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lannora.dictroid.util.SqliteDbUtils;

class StarredDbHelper extends SQLiteOpenHelper {

    final StarredDatabase owner;

    StarredDbHelper(StarredDatabase storedDatabase, Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.owner = storedDatabase;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StarredDatabase.LOG_TAG, "starredDb:onUpgrade(" + oldVersion + ',' + newVersion + ')');
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(StarredDatabase.LOG_TAG, "starredDb:onCreate()");
        // the list table may already exist
        final boolean alreadyExists = SqliteDbUtils.tableExists("list", db, false);
        if (alreadyExists) {
            StarredDatabase.fixPinyinProblem(db, owner.prefs);
        } else {
            StarredDatabase.createSchema(db, owner.language, owner.context);
        }
    }

}
