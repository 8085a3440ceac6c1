/*
 * Keeps network names in the single SQLite table VERLAUF, whose rows pair an autoincrement ID with
 * an SSID string. Callers add names with insertData, read them back through getLastSSID or a raw
 * cursor, and remove them by ID or by name. Each method obtains the database through
 * getWritableDatabase.
 */
package com.velvitra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Database to store the current network names, added by the user.
 */

public class DatabaseHelper extends SQLiteOpenHelper {
    public Context context1;
    public static final String DATABASE_NAME = "WIFINAMEN.db";
    public static final String TABLE_NAME = "VERLAUF";
    public static final String COL_1 = "ID";
    public static final String COL_2 = "SSID";


    public DatabaseHelper(Context context) {
        // Schema version 1; raising it triggers onUpgrade, which drops the table and so discards
        // every stored name.
        super(context, DATABASE_NAME, null, 1);
        this.context1 = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,SSID TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public String getDatabasename() {
        return DATABASE_NAME;
    }

    public boolean insertData(String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_2, name);
        long result = db.insert(TABLE_NAME, null, contentValues);
        // SQLiteDatabase.insert reports failure as -1, so false means no row was written.
        return result != -1;
    }


    public Cursor getAllData() {
        // The returned cursor stays open, and the caller must close it.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("select * from " + TABLE_NAME, null);
        return res;
    }

    public Integer deleteData(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns how many rows matched the ID, 0 when none did.
        return db.delete(TABLE_NAME, "ID = ?", new String[]{id});
    }

    public void deleteDataBySSID(String ssid) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row carrying this SSID, so repeated inserts of one name are all deleted
        // together.
        db.delete(TABLE_NAME, "SSID = ?", new String[]{ssid});
    }

    /**
     * Returns every stored SSID in query order, not only the last one. An empty table yields the
     * one-element list ["emptyList"] instead of an empty list.
     */
    public ArrayList<String> getLastSSID() {
        ArrayList<String> ssid = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("select * from " + TABLE_NAME, null);
        if (res.getCount() == 0) {
            ssid.add("emptyList");
            res.close();
            return ssid;
        }
        boolean weiter = true;
        res.moveToFirst();
        while (weiter) {
            // Column 1 is SSID, after ID at index 0, as the create statement orders them.
            ssid.add(res.getString(1));
            if (res.isLast()) {
                weiter = false;
            } else {
                res.moveToNext();
            }
        }
        res.close();
        return ssid;
    }
}
