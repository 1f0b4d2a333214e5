/*
 * Thin subclass of DaoMaster.OpenHelper that passes the database name and cursor factory straight
 * through and adds no upgrade handling of its own.
 */
package com.zy.callrecord.greenDao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's own open helper for "call-db": DaoMaster.OpenHelper creates every table on first open.
 * The schema is still at its first version, so there is nothing to migrate on upgrade.
 */
public class MyOpenHelper extends DaoMaster.OpenHelper {
    public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }
}
