/*
 * Keeps a one-table SQLite store of seen devices with a timestamp and MAC per row, plus an index
 * on mac, and reads one row back by MAC address.
 */
package app.devices;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.diagnostics.DeviceEntry;

public class DeviceDatabase extends SQLiteOpenHelper {

    public DeviceDatabase(Context context) {
        super(context, "CONNECTED_DEVICES_DATABASE", null, 1);
    }


    public DeviceEntry findByMac(String macAddress) {
        DeviceEntry deviceEntry = null;
        // The MAC address is bound as an argument instead of being pasted into the SQL
        String sql = "SELECT  * FROM devices WHERE mac = ?";

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(macAddress)});
            // The entry is created before the cursor is checked, so an unknown MAC yields an empty
            // entry; null comes back only when opening the database or running the query throws.
            deviceEntry = new DeviceEntry();
            if (cursor.moveToFirst()) {
                // Columns are read by position: 1 is timestamp and 2 is mac in the table built by
                // onCreate.
                deviceEntry.setFirstSeenTimeStamp(cursor.getString(1));
                deviceEntry.setMac(cursor.getString(2));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (cursor != null) {
            cursor.close();
        }

        return deviceEntry;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String createDeviceTable = "CREATE TABLE devices(_id INTEGER PRIMARY KEY,timestamp timestamp not null default current_timestamp,mac TEXT)";

        String createMacIndex = "CREATE INDEX key_mac_index ON devices(mac);";

       db.execSQL(createDeviceTable);
       db.execSQL(createMacIndex);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
