/*
 * Serves the library's database as a lazily created singleton. getInstance builds one when none
 * exists and runs onCreate. onCreate records the object as the instance, initialises AppInfo when
 * needed, builds the package-based authority and registers one URI per DbUris constant.
 */
package com.zenrirex.siddurlib.db;

import app.navigation.AppInfo;
import app.database.DatabaseProvider;

public class DB_SiddurLib extends DatabaseProvider {

    private static DB_SiddurLib instance;

    public static DB_SiddurLib getInstance() {
        if (instance == null) {
            instance = new DB_SiddurLib();
            instance.onCreate();
        }

        return instance;
    }

    @Override
    public boolean onCreate() {
        instance = this;
        if (AppInfo.packageName == null)
            AppInfo.init(getContext());

        super.init(AppInfo.packageName + ".siddurlib", "siddurlib", 3, false);
        addUrisFromEnum(DbUris.class);
        return super.onCreate();
    }
}
