package app.devices;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a prebuilt vendor database copied from assets, stamped with version 11 after each copy.
 */
public class VendorDatabaseHelper extends SQLiteOpenHelper {


    private static String TABLE_NAME = "vendors";
    private static String ID_COLUMN = "_id";

    private final Context context;
    private String databasePath;

    public VendorDatabaseHelper(Context context) {
        super(context, "vendor_database.sqlite", null, 11);

        this.context = context;
        // This must be the directory where SQLiteOpenHelper creates the file, so that the copy
        // overwrites it.
        this.databasePath = context.getDatabasePath("vendor_database.sqlite").getParent() + "/";
    }


    /**
     * Overwrites the database file byte for byte. read returns -1 at end of stream, which ends the
     * loop.
     */
    private void copyDatabaseFromAssets() throws IOException{
        InputStream is = context.getAssets().open("vendor_database.sqlite");

        // Path to the just created empty db
        String outputPath = getDatabaseFilePath();

        //Open the empty db as the output stream
        OutputStream os = new FileOutputStream(outputPath);

        //Copy the database from assets
        byte[] buffer = new byte[4096];
        int length;
        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }

        os.flush();
        os.close();
        is.close();
    }


    private String getDatabaseFilePath() {
        return databasePath + "vendor_database.sqlite";
    }


    /**
     * Tables come from the asset file, so there is no schema to create.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // empty method, need to override it
    }


    /**
     * Runs when the file's version is below 11 on open and replaces it with the asset copy. Errors
     * are only printed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       try {
           copyDatabaseFromAssets();
       } catch (IOException e) {
           e.printStackTrace();
       }
    }


    /**
     * Returns null on success or when already current, otherwise the error message.
     */
    public String prepareDatabase() {

        try {
            if(!isDatabaseCurrent()){
                //By calling this method and empty database will be created into the default system path
                //of your application so we are going to be able to overwrite that database with our database.
                SQLiteDatabase db = this.getReadableDatabase();
                // Opening creates the file and its directory as a copy target. It is closed before
                // being overwritten.
                if(db.isOpen()) {
                    db.close();
                }

                copyDatabaseFromAssets();
                // Stamping version 11 makes isDatabaseCurrent return true on the next call.
                updateVersion();
            }
        } catch(IOException | SQLiteException ioex) {
            return ioex.getMessage();
        }

        return null;
    }


    /**
     * The caller must close the returned database.
     */
    public SQLiteDatabase openDatabase() {
        return SQLiteDatabase.openDatabase(getDatabaseFilePath(), null, SQLiteDatabase.OPEN_READONLY);
    }



    /**
     * Opens a new read-only connection per call. Returns "Unknown" when no row matches or a SQL
     * error occurs.
     */
    public String lookupVendor(String mac) {
        String result = "Unknown";
        try {
            SQLiteDatabase db = openDatabase();

            // The MAC prefix is bound as an argument instead of being pasted into the SQL
            String sql = "SELECT  * FROM " + TABLE_NAME +
                    String.format(" WHERE %s = ?", ID_COLUMN);

            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
            if (cursor.moveToFirst()) {
                result = cursor.getString(1);
            }
            cursor.close();
            db.close();
        } catch(SQLException ex) {
            return "Unknown";
        }

        return result;
    }


    /**
     * A missing or unreadable file counts as not current.
     */
    public boolean isDatabaseCurrent() {
        SQLiteDatabase db = null;
        boolean current = false;
        try{
            db = SQLiteDatabase.openDatabase(getDatabaseFilePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            current = !db.needUpgrade(11);
        }catch(SQLiteException ex) {
            current = false;
        }

        if(db != null){
            db.close();
        }

        return current;
    }


    public void updateVersion() {
        //Open the database
        SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabaseFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.setVersion(11);
        db.close();
    }
}
