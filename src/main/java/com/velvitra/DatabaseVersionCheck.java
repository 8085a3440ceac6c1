/*
 * Persists version strings in the one-table SQLite database VERSIONCHECK, where each insert
 * appends a row. The last row the query returns stands for the current version. getLastVersion
 * walks the whole result to that row and returns its value, falling back to "1.0" when nothing is
 * stored. The remaining methods add, list and delete rows the same way DatabaseHelper does for
 * names.
 */
package com.velvitra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Version db to store the current version internally.
 */


public class DatabaseVersionCheck extends SQLiteOpenHelper {
    public Context context1;
    public static final String DATABASE_NAME = "APPVERSIONCHECK.db";
    public static final String TABLE_NAME = "VERSIONCHECK";
    public static final String COL_1 = "ID";
    public static final String COL_2 = "BOOLE";

    public DatabaseVersionCheck(Context context) {
        // Schema version 1; a higher version makes onUpgrade drop the table, after which
        // getLastVersion falls back to "1.0".
        super(context, DATABASE_NAME, null, 1);
        this.context1 = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // BOOLE is column index 1, the index getLastVersion reads.
        db.execSQL("create table " + TABLE_NAME + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,BOOLE TEXT)");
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
        return result != -1;
    }


    public Cursor getAllData() {
        // The cursor is returned open and must be closed by the caller.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("select * from " + TABLE_NAME, null);
        return res;
    }

    public Integer deleteData(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_NAME, "ID = ?", new String[]{id});
    }

    public void deleteDataByText(String text) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row whose BOOLE value equals the text, not just one.
        db.delete(TABLE_NAME, "BOOLE = ?", new String[]{text});
    }

    public ArrayList<String> getLastVersion() {
        ArrayList<String> stuff = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("select * from " + TABLE_NAME, null);
        if (res.getCount() == 0) {
            stuff.add("1.0"); //default version
            res.close();
            return stuff;
        }
        // The loop only moves the cursor, and nothing is read until it stops on the last row. For
        // example, rows "1.0" then "1.2" give ["1.2"].
        boolean weiter = true;
        res.moveToFirst();
        while (weiter) {
            if (res.isLast()) {
                weiter = false;
            } else {
                res.moveToNext();
            }
        }
        stuff.add(res.getString(1));
        res.close();
        return stuff;
    }
}
