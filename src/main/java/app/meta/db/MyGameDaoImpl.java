/*
 * Implements the meta_my_game DAO on Room with the same pattern as the meta_app DAO: each suspend
 * method wraps its work in a Callable passed to CoroutinesRoom.execute along with the caller's
 * Continuation. Reads bind arguments to a pooled RoomSQLiteQuery up front and release it after
 * closing the cursor. Writes open a transaction on __db and delegate to the insertion, deletion or
 * load-percent update adapter stored in the constructor. getAll maps every row into a
 * thirteen-field MyGameInfoEntity.
 */
package app.meta.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import com.meta.box.assist.data.local.db.AppDatabase;
import com.meta.box.assist.data.model.DeleteMyGameInfo;
import com.meta.box.assist.data.model.MyGameInfoEntity;
import com.meta.box.assist.data.model.UpdateMyGameInfoLoadPercent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class MyGameDaoImpl implements MyGameDao {
    public final RoomDatabase __db;
    /**
     * Borrowed with acquire() and returned with release() in insert(). The same statement object
     * serves every insert call.
     */
    public final MyGameInsertionAdapter __insertionAdapterOfMyGameInfoEntity;
    /**
     * Driven through handle() in delete(), which binds and runs its statement in one step.
     */
    public final MyGameDeleteAdapter __deletionAdapterOfDeleteMyGameInfo;
    /**
     * Driven through handle() in updateLoadPercent(), which binds the request object and runs the
     * statement in one step.
     */
    public final MyGameLoadPercentUpdateAdapter __updateAdapterOfUpdateMyGameInfoLoadPercent;

    public MyGameDaoImpl(AppDatabase appDatabase) {
        this.__db = appDatabase;
        this.__insertionAdapterOfMyGameInfoEntity = new MyGameInsertionAdapter(appDatabase);
        this.__deletionAdapterOfDeleteMyGameInfo = new MyGameDeleteAdapter(appDatabase);
        new MyGameTableAdapter(appDatabase);
        new MyGameRowAdapter(appDatabase);
        this.__updateAdapterOfUpdateMyGameInfoLoadPercent = new MyGameLoadPercentUpdateAdapter(appDatabase);
        new MyGameRecordAdapter(appDatabase);
    }

    /**
     * Returns the smallest gameId, or null when meta_my_game is empty, because MIN then yields a
     * single NULL row. With gameIds 10 and 25 it returns 10.
     */
    @Override
    public Object getMinGameId(Continuation<? super Long> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT MIN(gameId) FROM meta_my_game", 0);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor cursor = DBUtil.query(MyGameDaoImpl.this.__db, statement, false, null);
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
     * Mirrors getMinGameId. gameIds 10 and 25 give 25, and an empty table gives null instead of 0.
     */
    @Override
    public Object getMaxGameId(Continuation<? super Long> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT MAX(gameId) FROM meta_my_game", 0);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor cursor = DBUtil.query(MyGameDaoImpl.this.__db, statement, false, null);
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
     * handle() binds the UpdateMyGameInfoLoadPercent value and runs the adapter's statement. Its
     * affected-row count is ignored, so a value that matches no row still completes with Unit.
     */
    @Override
    public Object updateLoadPercent(final UpdateMyGameInfoLoadPercent updateMyGameInfoLoadPercent, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Keep this order: setTransactionSuccessful() runs only when the update did not throw,
                // and endTransaction() runs always.
                MyGameDaoImpl.this.__db.beginTransaction();
                try {
                    MyGameDaoImpl.this.__updateAdapterOfUpdateMyGameInfoLoadPercent.handle(updateMyGameInfoLoadPercent);
                    MyGameDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MyGameDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * gameId is bound before dispatch. COUNT yields one row even when nothing matches, so the 0
     * fallback applies only to an empty cursor, and a result of 0 means no stored game has this
     * gameId.
     */
    @Override
    public Object countByGameId(final long gameId, Continuation<? super Integer> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(gameId) FROM meta_my_game WHERE gameId = ?", 1);
        statement.bindLong(1, gameId);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Cursor cursor = DBUtil.query(MyGameDaoImpl.this.__db, statement, false, null);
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
     * An exception from handle() skips setTransactionSuccessful, and endTransaction then rolls
     * back. The affected-row count from handle() is discarded, so a DeleteMyGameInfo that matches
     * no row still completes with Unit.
     */
    @Override
    public Object delete(final DeleteMyGameInfo deleteMyGameInfo, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                MyGameDaoImpl.this.__db.beginTransaction();
                try {
                    MyGameDaoImpl.this.__deletionAdapterOfDeleteMyGameInfo.handle(deleteMyGameInfo);
                    MyGameDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MyGameDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Returns every meta_my_game row with no ORDER BY, so the list order is whatever SQLite
     * returns. An empty table gives an empty list, never null.
     */
    @Override
    public Object getAll(Continuation<? super List<MyGameInfoEntity>> continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM meta_my_game", 0);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<List<MyGameInfoEntity>>() {
            @Override
            public List<MyGameInfoEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(MyGameDaoImpl.this.__db, statement, false, null);
                try {
                    // Indices are resolved by name once, before the loop. A missing column throws
                    // here rather than partway through reading rows.
                    int indexOfGameId = CursorUtil.getColumnIndexOrThrow(cursor, "gameId");
                    int indexOfDuration = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
                    int indexOfFileSize = CursorUtil.getColumnIndexOrThrow(cursor, "fileSize");
                    int indexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                    int indexOfIconUrl = CursorUtil.getColumnIndexOrThrow(cursor, "iconUrl");
                    int indexOfPackageName = CursorUtil.getColumnIndexOrThrow(cursor, "packageName");
                    int indexOfLastPlayTime = CursorUtil.getColumnIndexOrThrow(cursor, "lastPlayTime");
                    int indexOfBeginPlayTime = CursorUtil.getColumnIndexOrThrow(cursor, "beginPlayTime");
                    int indexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(cursor, "updateTime");
                    int indexOfLoadPercent = CursorUtil.getColumnIndexOrThrow(cursor, "loadPercent");
                    int indexOfCdnUrl = CursorUtil.getColumnIndexOrThrow(cursor, "cdnUrl");
                    int indexOfPlayGameCount = CursorUtil.getColumnIndexOrThrow(cursor, "playGameCount");
                    int indexOfGameFlag = CursorUtil.getColumnIndexOrThrow(cursor, "gameFlag");
                    // The list is presized to the row count. moveToNext starts from before the
                    // first row, so its first call lands on row 0, and the loop stops after the
                    // last row.
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Numeric columns are read without null checks. Only name, iconUrl,
                        // packageName and cdnUrl map SQL NULL to null, and loadPercent is read as
                        // a float.
                        long rowGameId = cursor.getLong(indexOfGameId);
                        long duration = cursor.getLong(indexOfDuration);
                        long fileSize = cursor.getLong(indexOfFileSize);
                        String name = cursor.isNull(indexOfName) ? null : cursor.getString(indexOfName);
                        String iconUrl = cursor.isNull(indexOfIconUrl) ? null : cursor.getString(indexOfIconUrl);
                        String packageName = cursor.isNull(indexOfPackageName) ? null : cursor.getString(indexOfPackageName);
                        // Constructor order is gameId, duration, fileSize, name, iconUrl,
                        // packageName, lastPlayTime, beginPlayTime, updateTime, loadPercent,
                        // cdnUrl, playGameCount, gameFlag. Reordering the arguments would silently
                        // swap long fields that share a type.
                        arrayList.add(new MyGameInfoEntity(rowGameId, duration, fileSize, name, iconUrl, packageName, cursor.getLong(indexOfLastPlayTime), cursor.getLong(indexOfBeginPlayTime), cursor.getLong(indexOfUpdateTime), cursor.getFloat(indexOfLoadPercent), cursor.isNull(indexOfCdnUrl) ? null : cursor.getString(indexOfCdnUrl), cursor.getLong(indexOfPlayGameCount), cursor.getLong(indexOfGameFlag)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    /**
     * true runs this write in Room's transaction context. The outer try ensures endTransaction
     * runs even if acquiring or binding the statement fails.
     */
    @Override
    public Object insert(final MyGameInfoEntity myGameInfoEntity, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                MyGameDaoImpl.this.__db.beginTransaction();
                try {
                    MyGameInsertionAdapter adapter = MyGameDaoImpl.this.__insertionAdapterOfMyGameInfoEntity;
                    // Same shared-statement handling as the meta_app insert. adapter.release in finally
                    // runs even when executeInsert() throws.
                    SupportSQLiteStatement insertStatement = adapter.acquire();
                    try {
                        adapter.bind(insertStatement, myGameInfoEntity);
                        // The generated row id is discarded, so callers receive only Unit.
                        insertStatement.executeInsert();
                    } finally {
                        adapter.release(insertStatement);
                    }
                    // setTransactionSuccessful() is reached only when the insert did not throw, and
                    // endTransaction() in finally runs either way.
                    MyGameDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    MyGameDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }
}
