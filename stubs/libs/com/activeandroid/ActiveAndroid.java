// Stand-in for ActiveAndroid's com.activeandroid.ActiveAndroid, written for
// the PowerPlate project (not the vendor's code), with only the members the
// app calls. A small working replacement: the @Table models are kept in the
// SQLite database "Application.db" through an SQLiteOpenHelper. No manifest
// meta-data is read; each model's table is created on first use of its class
// (see Tables).
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {

    private static final String DATABASE_NAME = "Application.db";

    private static volatile SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    /** Opens (creating if needed) the database; call once at application start. */
    public static synchronized void initialize(Context context) {
        // A second call closes and reopens the database here, whereas ActiveAndroid's own
        // initialize ignores calls after the first.
        if (helper != null) {
            helper.close();
        }
        Context app = context.getApplicationContext();
        helper = new SQLiteOpenHelper(app != null ? app : context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created on first use of each model class.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        helper.getWritableDatabase();
    }

    static SQLiteDatabase database() {
        SQLiteOpenHelper h = helper;
        if (h == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return h.getWritableDatabase();
    }

    public static void beginTransaction() {
        database().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database().setTransactionSuccessful();
    }

    public static void endTransaction() {
        database().endTransaction();
    }
}
