package ru.ps.voidmoon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Database wrapper class that will hide/open a new connection when needed.
 */
public class DatabaseManager {

    private static DatabaseManager instance;
    private static VoidMoonDatabaseHelper dbHelper;

    private SQLiteDatabase database;
    private int refCount;

    /**
     * Only the first call installs a helper; later calls change nothing.
     */
    private static synchronized void initialize(VoidMoonDatabaseHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            dbHelper = helper;
        }
    }

    /**
     * Builds a new helper on every call, even when initialize discards it.
     */
    public static synchronized void init(Context ctx) {
    	initialize(new VoidMoonDatabaseHelper(ctx));
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeWrapper(..) method first.");
        }

        return instance;
    }

    /**
     * Acquire database.
     * Increments reference counter. Reference counting is used so
     * database can be safely closed when will not be used, at the
     * resource sensitive systems.
     *
     * Every call to acquire, must be balanced with the call to release.
     * Failure to do so will result in a never closing database connection.
     *
     * @return SQLiteDatabase instance.
     */
    public synchronized SQLiteDatabase acquire() {
        // increment database refcount first
        this.refCount++;

        // The database opens only on the 0 to 1 transition. If extra releases have left the count
        // below zero, the next acquire neither reaches 1 nor reopens.
        if (this.refCount == 1) {
            // Opening new database
            this.database = DatabaseManager.dbHelper.getWritableDatabase();
        }
        return this.database;
    }

    /**
     * Release database.
     * Decrements reference counter. Reference counting is used so
     * database can be safely closed when will not be used, at the
     * resource sensitive systems.
     *
     * Every call to acquire, must be balanced with the call to release.
     * Failure to do so will result in a never closing database connection.
     */
    public synchronized void release() {
        this.refCount--;

        // Both database and helper close only on the 1 to 0 transition.
        if (this.refCount == 0) {
            // Closing database
            if (this.database != null) {
                this.database.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    /**
     * Forcefully release database resource.
     * Can be used at an shutdown of the database using app. Will release database regardless of current reference count.
     */
    public synchronized void forceClose() {
        // Forcing the count to 1 makes the release below close everything. Holders of the old
        // reference are left with a closed database, and a later acquire reopens it.
        this.refCount = 1;
        release();
    }

}
