/*
 * Wraps the SQLite file yyrh_sdk.db at schema version 1: onCreate makes the user table when the
 * file is first created, and execute opens the database, runs one SQL statement and closes it
 * again on every call, with calls serialized by the class lock.
 */
package com.ralvalix.ui.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SDK的本地数据库，user表保存登录过的账号
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "yyrh_sdk.db";
    private DbHelper(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists user(name text, pwd text, time text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static synchronized void execute(Context context, String sql) {
        DbHelper helper = new DbHelper(context);
        helper.getWritableDatabase().execSQL(sql);
        helper.close();
    }
}
