/*
 * Implements the meta_app DAO on Room. Each suspend method wraps its work in a Callable and passes
 * it to CoroutinesRoom.execute, which runs it on a Room dispatcher and resumes the caller's
 * Continuation with the result. Reads bind arguments to a pooled RoomSQLiteQuery on the calling
 * thread, run the query inside the Callable, then close the cursor and release the query in
 * finally. Writes open a transaction on the shared __db and hand SQL and binding to the insertion
 * and update adapters built once in the constructor. Rows are mapped back to MetaAppInfoEntity in
 * the same ten-column order the adapters bind.
 */
package app.meta.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import com.meta.box.assist.data.local.db.AppDatabase;
import com.meta.box.assist.data.model.MetaAppInfoEntity;

import java.util.concurrent.Callable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * All reads and writes share the one database passed in. The class keeps no per-call state: each
 * read acquires its own pooled query, and each insert borrows the adapter's statement only for the
 * length of the call.
 */
public final class MetaAppDaoImpl implements MetaAppDao {
    public final RoomDatabase __db;
    /**
     * Holds one reusable INSERT statement. insert() pairs each acquire() with a release() so that
     * later calls can borrow the same statement again.
     */
    public final MetaAppInsertionAdapter __insertionAdapterOfMetaAppInfoEntity;
    /**
     * Its handle() binds and runs the UPDATE in one call, so update() needs no acquire or release
     * step of its own.
     */
    public final MetaAppUpdateAdapter __updateAdapterOfMetaAppInfoEntity;

    public MetaAppDaoImpl(AppDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfMetaAppInfoEntity = new MetaAppInsertionAdapter(database);
        new MetaAppDeleteAdapter(database);
        this.__updateAdapterOfMetaAppInfoEntity = new MetaAppUpdateAdapter(database);
    }

    /**
     * The Object return with a trailing Continuation is the Kotlin suspend shape: the caller
     * receives either the Long or a suspension marker. MIN over an empty table still yields one
     * row whose value is NULL, and the isNull check turns that row into a null result. With ids 4,
     * 9 and 12 it returns 4.
     */
    @Override
    public Object getMinId(Continuation<? super Long> continuation) {
        // Acquired outside the Callable and returned to the pool only in the finally inside
        // call(), after the cursor has closed.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT MIN(id) FROM meta_app", 0);
        // false marks this as a read that runs outside any transaction.
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor cursor = DBUtil.query(__db, statement, false, null);
                try {
                    // moveToFirst guards against a cursor with no rows. isNull tells an empty
                    // table apart from a real minimum of 0, which getLong alone would report the
                    // same way.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return Long.valueOf(cursor.getLong(0));
                    }
                    return null;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Mirrors getMinId. With ids 4, 9 and 12 it returns 12, and an empty table gives null rather
     * than 0.
     */
    @Override
    public Object getMaxId(Continuation<? super Long> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT MAX(id) FROM meta_app", 0);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor cursor = DBUtil.query(__db, statement, false, null);
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return Long.valueOf(cursor.getLong(0));
                    }
                    return null;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * The id is bound here before dispatch, so the Callable only reads. COUNT always produces one
     * row, so the 0 branch covers only a cursor with no rows. A result of 0 means no stored row
     * has this id.
     */
    @Override
    public Object countById(final long id, Continuation<? super Integer> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(id) FROM meta_app WHERE id = ?", 1);
        statement.bindLong(1, id);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Cursor cursor = DBUtil.query(__db, statement, false, null);
                try {
                    return cursor.moveToFirst() ? Integer.valueOf(cursor.getInt(0)) : 0;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Unlike the reads, true marks this Callable as a write that Room runs in its transaction
     * context, and no CancellationSignal is passed. An exception from bind or executeInsert leaves
     * the transaction unmarked, so endTransaction rolls the insert back.
     */
    @Override
    public Object insert(final MetaAppInfoEntity metaAppInfoEntity, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Keep this order: beginTransaction() before the try, setTransactionSuccessful() only
                // after the insert returns without throwing, and endTransaction() always in finally.
                // Moving setTransactionSuccessful() into finally would run it after a failed insert.
                __db.beginTransaction();
                try {
                    // The adapter's statement is shared across calls. acquire() hands it out, and
                    // the inner finally returns it before the transaction closes.
                    MetaAppInsertionAdapter adapter = __insertionAdapterOfMetaAppInfoEntity;
                    SupportSQLiteStatement insertStatement = adapter.acquire();
                    try {
                        // Values are bound before executeInsert(). adapter.release then runs even on a
                        // constraint violation under INSERT OR ABORT, so the error still reaches
                        // the caller.
                        adapter.bind(insertStatement, metaAppInfoEntity);
                        // The row id returned by executeInsert is discarded and callers get Unit.
                        // The stored id is whatever entity.getId() holds, because bind writes it
                        // into the id column explicitly.
                        insertStatement.executeInsert();
                    } finally {
                        adapter.release(insertStatement);
                    }
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Returns the first row whose packageName matches, or null when none does. A null argument
     * binds SQL NULL, and packageName = NULL is never true in SQLite, so a null name always yields
     * null. LIMIT 1 with no ORDER BY means that duplicate package names return one of the matching
     * rows, with no fixed choice among them.
     */
    @Override
    public Object findByPackageName(String packageName, Continuation<? super MetaAppInfoEntity> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM meta_app WHERE packageName = ? LIMIT 1", 1);
        if (packageName == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, packageName);
        }
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<MetaAppInfoEntity>() {
            @Override
            public MetaAppInfoEntity call() throws Exception {
                Cursor cursor = DBUtil.query(__db, statement, false, null);
                try {
                    // Column indices are resolved by name once, before any row is read. A result
                    // missing any of these ten columns throws here instead of misreading values
                    // later.
                    int indexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int indexOfPackageName = CursorUtil.getColumnIndexOrThrow(cursor, "packageName");
                    int indexOfDisplayName = CursorUtil.getColumnIndexOrThrow(cursor, "displayName");
                    int indexOfIconUrl = CursorUtil.getColumnIndexOrThrow(cursor, "iconUrl");
                    int indexOfFileSize = CursorUtil.getColumnIndexOrThrow(cursor, "fileSize");
                    int indexOfCdnUrl = CursorUtil.getColumnIndexOrThrow(cursor, "cdnUrl");
                    int indexOfCentralDirectorySHA1 = CursorUtil.getColumnIndexOrThrow(cursor, "centralDirectorySHA1");
                    int indexOfNa = CursorUtil.getColumnIndexOrThrow(cursor, "na");
                    int indexOfGameFlag = CursorUtil.getColumnIndexOrThrow(cursor, "gameFlag");
                    int indexOfAgeClass = CursorUtil.getColumnIndexOrThrow(cursor, "ageClass");
                    String ageClass = null;
                    MetaAppInfoEntity metaAppInfoEntity = null;
                    if (cursor.moveToFirst()) {
                        // id, fileSize and gameFlag are read as plain longs with no null check,
                        // while the seven text columns map SQL NULL to Java null.
                        long appId = cursor.getLong(indexOfId);
                        String appPackageName = cursor.isNull(indexOfPackageName) ? null : cursor.getString(indexOfPackageName);
                        String displayName = cursor.isNull(indexOfDisplayName) ? null : cursor.getString(indexOfDisplayName);
                        String iconUrl = cursor.isNull(indexOfIconUrl) ? null : cursor.getString(indexOfIconUrl);
                        long fileSize = cursor.getLong(indexOfFileSize);
                        String cdnUrl = cursor.isNull(indexOfCdnUrl) ? null : cursor.getString(indexOfCdnUrl);
                        String centralDirectorySHA1 = cursor.isNull(indexOfCentralDirectorySHA1) ? null : cursor.getString(indexOfCentralDirectorySHA1);
                        String na = cursor.isNull(indexOfNa) ? null : cursor.getString(indexOfNa);
                        long gameFlag = cursor.getLong(indexOfGameFlag);
                        if (!cursor.isNull(indexOfAgeClass)) {
                            ageClass = cursor.getString(indexOfAgeClass);
                        }
                        // The arguments follow the order the insertion adapter binds: id,
                        // packageName, displayName, iconUrl, fileSize, cdnUrl,
                        // centralDirectorySHA1, na, gameFlag, ageClass.
                        metaAppInfoEntity = new MetaAppInfoEntity(appId, appPackageName, displayName, iconUrl, fileSize, cdnUrl, centralDirectorySHA1, na, gameFlag, ageClass);
                    }
                    // Stays null when moveToFirst finds no row, which is how a missing package
                    // reaches the caller.
                    return metaAppInfoEntity;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Same mapping as findByPackageName, but keyed on id and with no LIMIT. Only the first
     * returned row is read, so for id 7 the caller gets that row's entity, or null when no row has
     * id 7.
     */
    @Override
    public Object findById(final long id, Continuation<? super MetaAppInfoEntity> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM meta_app WHERE id = ?", 1);
        statement.bindLong(1, id);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<MetaAppInfoEntity>() {
            @Override
            public MetaAppInfoEntity call() throws Exception {
                Cursor cursor = DBUtil.query(__db, statement, false, null);
                try {
                    int indexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int indexOfPackageName = CursorUtil.getColumnIndexOrThrow(cursor, "packageName");
                    int indexOfDisplayName = CursorUtil.getColumnIndexOrThrow(cursor, "displayName");
                    int indexOfIconUrl = CursorUtil.getColumnIndexOrThrow(cursor, "iconUrl");
                    int indexOfFileSize = CursorUtil.getColumnIndexOrThrow(cursor, "fileSize");
                    int indexOfCdnUrl = CursorUtil.getColumnIndexOrThrow(cursor, "cdnUrl");
                    int indexOfCentralDirectorySHA1 = CursorUtil.getColumnIndexOrThrow(cursor, "centralDirectorySHA1");
                    int indexOfNa = CursorUtil.getColumnIndexOrThrow(cursor, "na");
                    int indexOfGameFlag = CursorUtil.getColumnIndexOrThrow(cursor, "gameFlag");
                    int indexOfAgeClass = CursorUtil.getColumnIndexOrThrow(cursor, "ageClass");
                    String ageClass = null;
                    MetaAppInfoEntity metaAppInfoEntity = null;
                    if (cursor.moveToFirst()) {
                        long appId = cursor.getLong(indexOfId);
                        String appPackageName = cursor.isNull(indexOfPackageName) ? null : cursor.getString(indexOfPackageName);
                        String displayName = cursor.isNull(indexOfDisplayName) ? null : cursor.getString(indexOfDisplayName);
                        String iconUrl = cursor.isNull(indexOfIconUrl) ? null : cursor.getString(indexOfIconUrl);
                        long fileSize = cursor.getLong(indexOfFileSize);
                        String cdnUrl = cursor.isNull(indexOfCdnUrl) ? null : cursor.getString(indexOfCdnUrl);
                        String centralDirectorySHA1 = cursor.isNull(indexOfCentralDirectorySHA1) ? null : cursor.getString(indexOfCentralDirectorySHA1);
                        String na = cursor.isNull(indexOfNa) ? null : cursor.getString(indexOfNa);
                        long gameFlag = cursor.getLong(indexOfGameFlag);
                        if (!cursor.isNull(indexOfAgeClass)) {
                            ageClass = cursor.getString(indexOfAgeClass);
                        }
                        metaAppInfoEntity = new MetaAppInfoEntity(appId, appPackageName, displayName, iconUrl, fileSize, cdnUrl, centralDirectorySHA1, na, gameFlag, ageClass);
                    }
                    return metaAppInfoEntity;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * handle() returns the affected-row count, and this method drops it. Updating an entity whose
     * id matches no row therefore completes with Unit and changes nothing. Every column is
     * overwritten from the entity, so null fields clear the stored values.
     */
    @Override
    public Object update(final MetaAppInfoEntity metaAppInfoEntity, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Same order as insert: setTransactionSuccessful() is reached only if the update did
                // not throw, and endTransaction() runs either way.
                __db.beginTransaction();
                try {
                    __updateAdapterOfMetaAppInfoEntity.handle(metaAppInfoEntity);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }
}
