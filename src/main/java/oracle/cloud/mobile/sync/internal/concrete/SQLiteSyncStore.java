/*
 * Keeps the sync cache in an SQLite database file whose folder depends on the current mobile
 * backend name and version, opened lazily by getDB, which every read, update, purge and schema
 * step goes through. Reads return a cursor wrapper that converts columns to Java types, and writes
 * bind Java values with the matching conversions, so Booleans round-trip as 1/0 and Dates as epoch
 * milliseconds. Writes, drops and schema creation each run in a transaction. A corruption error
 * closes the database or deletes its file before an exception is thrown. A stored user version
 * other than 13 leads to a purge and a fresh schema on open.
 */
package oracle.cloud.mobile.sync.internal.concrete;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.Date;

import oracle.cloud.mobile.sync.internal.store.StoreCursor;
import oracle.cloud.mobile.sync.internal.store.SyncStore;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;

/**
 * SQLite-backed store used to cache REST resources.
 *
 */
public final class SQLiteSyncStore extends SyncStore {
    /**
     * Strips the package name and its dot from the fully qualified class name, leaving just
     * "SQLiteSyncStore" as the log tag.
     */
    private static final String TAG = SQLiteSyncStore.class.getName()
            .substring(SQLiteSyncStore.class.getPackage().getName().length() + 1);




    /**
     * StoreCursor class used for SQLite
     *
     */
    private final class SQLiteStoreCursor implements StoreCursor {
        /**
         * The raw Android cursor; this wrapper owns it, and close() releases it.
         */
        private Cursor cursor;

        /**
         * The constructor for SQLiteStoreCursor, which will be used in executeRead.
         *
         */
        public SQLiteStoreCursor(final Cursor cursor) {
            this.cursor = cursor;
        }
        
        @Override
        public boolean moveNext() {
            // Returns false once past the last row, so callers loop on this before each getValue.
            return cursor.moveToNext();
        }

        @Override
        public String[] getColumnNames() {
            return cursor.getColumnNames();
        }

        @Override
        public void close() {
            cursor.close();
        }

        @Override
        public Object getValue(String columnName, Class javaType)
                throws Exception {
            // Throws IllegalArgumentException when the column is absent, rather than reading index
            // -1.
            int index = cursor.getColumnIndexOrThrow(columnName);
            if (javaType == String.class) {
                return cursor.getString(index);
            } else if (javaType == Boolean.TYPE || javaType == Boolean.class) {
                // Mirrors bindParams, which stores true as 1 and false as 0; any non-zero value
                // reads as true.
                return cursor.getInt(index) != 0;
            } else if (javaType == Integer.class || javaType == Integer.TYPE) {
                return cursor.getInt(index);
            } else if (javaType == Long.class || javaType == Long.TYPE) {
                return cursor.getLong(index);
            } else if (javaType == Date.class) {
                long millis = cursor.getLong(index);
                // A stored 0 is treated as no date, so a Date at exactly the epoch, written as 0
                // by bindParams, reads back as null.
                return millis == 0 ? null : new java.util.Date(millis);
            } else {
                // Only String, Boolean, Integer, Long and Date are readable; any other requested
                // type fails here instead of returning a guess.
                throw new SQLiteException("Unexpected type passed in to read from the database: " + javaType);
            }
        }
    }

    /**
     * The open database connection shared by all operations of this store.
     */
    private SQLiteDatabase db;

    /**
     * The returned wrapper holds the raw Cursor; the caller closes it when done.
     */
    @Override
    protected StoreCursor executeRead(String sql, String[] args)
            throws Exception {
        // The args fill the ? placeholders of sql in order.
        Cursor resultCursor = getDB().rawQuery(sql, args);
        return new SQLiteStoreCursor(resultCursor);
    }

    @Override
    protected void executeUpdates(String[] statements, Object[] argsArray)
            throws Exception {
        // All statements share one transaction, so either every update is kept or, if any throws,
        // endTransaction rolls all of them back.
        SQLiteDatabase dbObj = getDB();
        dbObj.beginTransaction();
        try {
            for (int i = 0; i < statements.length; ++i) {
                SQLiteStatement statement = dbObj.compileStatement(statements[i]);
                // argsArray[i] must itself be an Object[] holding the parameters of statements[i];
                // argsArray needs at least as many entries as statements.
                bindParams(statement, (Object[])argsArray[i]);
                statement.execute();
            }
            dbObj.setTransactionSuccessful();
        } catch (SQLiteDatabaseCorruptException ex) {
            // Corruption is handled here and then rethrown so the caller still sees the failure.
            onCorruption(dbObj);
            throw ex;
        } finally {
            dbObj.endTransaction();
        }
    }

    @Override
    public void purge() throws Exception  {
        Logger.debug(TAG, "################### purge ############");
        // Tables and indexes are dropped in one transaction. The file cache is deleted before
        // endTransaction commits. db is closed and cleared afterwards, so the next getDB() opens
        // the file again and recreates the schema.
        incrementDBGeneration();

        // When reached from getDB during an open, db is still unset, so this opens a second
        // connection on the same file; the finally block closes it.
        SQLiteDatabase dbObj = getDB();
        dbObj.beginTransaction();
            try {
                for (Object statement : getTableDropStatements())
                {
                    dbObj.execSQL((String) statement);
                }
                for (Object statement : getDropIndexStatements()) {
                    dbObj.execSQL((String) statement);
                }
                // Marked successful before the file cache is deleted, so the drops are committed
                // even if deleting the folder fails with a non-corruption error.
                dbObj.setTransactionSuccessful();
                //File cache
                String fileCachePath = SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath();
                File file = new File(fileCachePath);
                recursiveDeleteDirectory(file);
            } catch (SQLiteDatabaseCorruptException ex) {
                onCorruption(dbObj);
                throw ex;
            } finally {
                dbObj.endTransaction();
                dbObj.close();
                // Clearing the field forces the next getDB call to reopen the file and run
                // createDatabaseSchema again.
                db = null;
            }
    }

    @Override
    protected void execute(String statement) throws Exception{
        SQLiteDatabase dbObj = getDB();

        // A single statement still gets its own transaction, so a failure rolls it back.
        dbObj.beginTransaction();
        try {
            dbObj.execSQL(statement);
            dbObj.setTransactionSuccessful();
        } catch (SQLiteDatabaseCorruptException ex) {
            onCorruption(dbObj);
            throw ex;
        } finally {
            dbObj.endTransaction();
        }
    }

    /**
     * Binds the java objects to the SQLiteStatement
     *
     * @param statement
     * @param args
     */
    private void bindParams(SQLiteStatement statement, Object[] args) {
        for (int i = 0; i < args.length; ++i) {
            Object param = args[i];
            if (param == null) {
                // SQLite parameters are 1-based: args[0] binds to the first ?.
                statement.bindNull(i + 1);
            } else {
                Class javaType = param.getClass();
                if (javaType == String.class) {
                    statement.bindString(i + 1, (String) param);
                } else if (javaType == Integer.TYPE || javaType == Integer.class) {
                    statement.bindLong(i + 1, (Integer) param);
                } else if (javaType == Long.TYPE || javaType == Long.class) {
                    statement.bindLong(i + 1, (Long) param);
                } else if (javaType == Boolean.TYPE || javaType == Boolean.class) {
                    statement.bindLong(i + 1, (Boolean) param ? 1 : 0);
                } else if (javaType == Date.class) {
                    // Stored as epoch milliseconds, the form getValue reads back into a Date.
                    statement.bindLong(i + 1, ((Date) param).getTime());
                } else {
                    // Unsupported types abort binding; inside executeUpdates this rolls back the
                    // whole transaction.
                    throw new SQLiteException("Unexpected type passed in to write to the database: " + javaType);
                }
            }
        }
    }

    
    /**
     * Creates the tables and indexes of the store.
     *
     * @param dbObj SQLite database instance already opened
     */
    private void createDatabaseSchema(SQLiteDatabase dbObj) {
        // Runs on every open, not only after a purge, so the create statements are executed
        // against an existing schema as well.
        dbObj.beginTransaction();
        try {
            for (Object createStatement : getTableCreateStatements())
                dbObj.execSQL((String) createStatement);

            for (Object index : getCreateIndexStatements()) {
                dbObj.execSQL((String) index);
            }

            dbObj.setTransactionSuccessful();
            Logger.info(TAG, "Database schema creation finished");

        } catch (SQLiteDatabaseCorruptException ex) {
            onCorruption(dbObj);
            throw ex;
        } finally {
            dbObj.endTransaction();
        }
    }

    /**
     * Returns the path for the DB folder, creating it if needed.
     *
     * @return
     * @throws SQLiteException if the path is not a directory and could not be created
     */
    private String getDBPath() throws SQLiteException {
        // For an app folder /data/files this gives /data/files/SyncCache; in MCS mode with backend
        // Sales version 1.0 it becomes /data/files/SyncCache/Sales/1.0.
        String path = Platform.getInstance().getAppFolderPath() + "/" + "SyncCache";

        if (Platform.getInstance().isInMCSMode()) {
            path = path + "/" + Platform.getInstance().getMBEName() + "/" + Platform.getInstance().getMBEVersion();
        }

        File file = new File(path);
        if (!file.isDirectory()) {
            // Create it
            file.mkdirs();
        }

        // Checked again because mkdirs can fail silently; this catches both that and a path
        // already taken by a regular file.
        if (!file.isDirectory()) {
            if (Logger.isLoaggable(Logger.ERROR))
                Logger.error(TAG, "Unable to create the SyncCache in " + path);
            throw new SQLiteException("Unable to create the SyncCache in " + path);
        }

        return path;
    }

    /**
     * Returns the open local database, opening or creating it if needed. A database whose
     * user version differs from the expected one is purged and its schema recreated.
     *
     * @return SQLiteDatabase, never null
     * @throws SQLiteException
     */
    private SQLiteDatabase getDB() throws SQLiteException {
        final String databaseName = "SyncCache";
        final int maxDBVersion = 13;

        String path = getDBPath() + "/" + databaseName + ".db";
        // A cached connection that was closed elsewhere, or opened read-only, is dropped so a
        // writable one is opened below.
        if (db != null) {
            if (!db.isOpen()) {
                db = null;
            } else if (db.isReadOnly()) {
                db.close();
                db = null;
            }
        }

        SQLiteDatabase dbObj = db;
        try {
            // The loop runs at most twice: the first pass opens dbObj when none is cached, the
            // next pass stores it in db and returns it.
            while (true) {
                if (dbObj != null) {
                   db = dbObj;
                   dbObj = null;
                   return db;
                } else {
                    try { 
                        dbObj = SQLiteDatabase.openDatabase(path, null,
                                SQLiteDatabase.CREATE_IF_NECESSARY);

                        // Compare the stored user version with the expected one
                        int oldDBVersion = getDbUserVersion();
                        // A mismatched version wipes the store; the new version is stored before
                        // purge, which itself calls getDB and reopens the file.
                        if (oldDBVersion != maxDBVersion) {
                            //The version is different - we don't support migration at the moment.
                            // We just purge the store
                            setDbUserVersion(maxDBVersion);
                            purge();
                            // Recreates the tables on the outer connection after purge has dropped
                            // them and closed its own.
                            createDatabaseSchema(dbObj);
                        } else {
                            createDatabaseSchema(dbObj);
                            setDbUserVersion(maxDBVersion);
                        }
                        if (Logger.isLoaggable(Logger.INFO)) {
                            Logger.info(TAG, "Opened SyncCache database version: " + maxDBVersion + " in " + path);
                        }
                    } catch (SQLiteDatabaseCorruptException ex) {
                        if (dbObj != null) {
                            onCorruption(dbObj);
                        } else {
                            deleteDatabaseFile(path);
                        }
                        // Cleared because onCorruption has already closed this connection, so the
                        // finally block must not close it again.
                        dbObj = null;
                        throw new SQLiteException(ex.getMessage());
                    } catch (Exception ex) {
                        if (Logger.isLoaggable(Logger.ERROR)) {
                            Logger.error(TAG, "Exception opening the database!", ex);
                        }
                        throw new SQLiteException(ex.getMessage());
                    }
                }
            }
        } finally {
            // Closes a connection that was opened but never adopted into db, which happens when
            // opening fails with an error other than corruption.
            if (dbObj != null && dbObj != db)
                dbObj.close();
        }
    }

    /**
     * Closes with database
     */
    public void close() {
        // Clears db only when it was open; a closed connection left in the field is dropped by
        // getDB on the next call.
        if (db != null && db.isOpen()) {
            db.close();
            db = null;
        }
    }

    /**
     * Attempt to handle database corruption by deleting the passed in database file if the database
     * will not close.
     *
     * @param dbObj
     */
    public void onCorruption(SQLiteDatabase dbObj) {
        if (Logger.isLoaggable(Logger.ERROR)) {
            Logger.error(TAG, "Database at " + dbObj.getPath() + " is corrupt!");
        }

        // A database that is already closed cannot be closed again, so its file is deleted
        // straight away.
        if (!dbObj.isOpen()) {
            deleteDatabaseFile(dbObj.getPath());
            return;
        }

        try {
            // A successful close keeps the file; it is deleted only when closing itself fails.
            dbObj.close();
        } catch (SQLiteException e) {
            deleteDatabaseFile(dbObj.getPath());
        }
    }

    /**
     * Delete the DB file at the given path
     *
     * @param dbFilePath
     */
    private void deleteDatabaseFile(String dbFilePath) {
        if (Logger.isLoaggable(Logger.INFO)) {
            Logger.info(TAG, "Deleting the database file: " + dbFilePath);
        }
        try {
            File dbFile = new File(dbFilePath);
            // The boolean result of delete is ignored, and any exception is only logged, so the
            // caller goes on whether or not the file is gone.
            dbFile.delete();
        } catch (Exception e) {
            if (Logger.isLoaggable(Logger.ERROR)) {
                Logger.error(TAG, "Failed to delete database file, exception: ", e);
            }
        }
    }

}
