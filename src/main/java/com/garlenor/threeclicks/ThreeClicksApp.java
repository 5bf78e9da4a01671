/*
 * Opens or creates the SQLite database named threeclicks-db when the process starts and keeps one
 * DaoSession and the package name in static fields, read through the static getters. Both getters
 * return null until onCreate has run.
 */
package com.garlenor.threeclicks;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garlenor.threeclicks.daogenerator.model.DaoMaster;
import com.garlenor.threeclicks.daogenerator.model.DaoSession;

public class ThreeClicksApp extends Application {

    private static DaoSession DAO_SESSION;
    private static String PACKAGE_NAME;

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    private void init() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getApplicationContext(), "threeclicks-db", null) {
           @Override
           public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
              super.onUpgrade(db, oldVersion, newVersion);
              // After the helper's own upgrade, clears is_synced in the prefs file; commit writes
              // it synchronously, before the database is handed back.
              ThreeClicksApp.this.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("is_synced", false).commit();
           }
        };

        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        DAO_SESSION = daoMaster.newSession();
        PACKAGE_NAME = getPackageName();
    }

    public static DaoSession getDaoSession() {
        return DAO_SESSION;
    }

    public static String getThreeClicksPackageName() {
        return PACKAGE_NAME;
    }
}
