/*
 * Creates and upgrades the SQLite database that holds battery log rows, currently at schema
 * version 2.
 */
package im.tny.segvault.clouttery;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BatteryLogHelper extends SQLiteOpenHelper {
    public BatteryLogHelper(Context context) {
        super(context, "Clouttery.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE batterylog (_id INTEGER PRIMARY KEY,percentage INTEGER,tension INTEGER,capacity INTEGER,online INTEGER,temperature INTEGER )");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 database lacks the temperature column, so it is added in place; existing
        // rows get NULL there and other data is kept.
        if(oldVersion == 1) {
            db.execSQL("ALTER TABLE batterylog ADD COLUMN temperature INTEGER");
        }
    }
}
