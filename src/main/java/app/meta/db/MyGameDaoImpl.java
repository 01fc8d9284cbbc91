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

import r6.x_2;

import v6.d_2;

import x0.s_2;

public final class MyGameDaoImpl implements MyGameDao {
    public final x0.o_2 __db;
    public final MyGameInsertionAdapter __insertionAdapterOfMyGameInfoEntity;
    public final MyGameDeleteAdapter __deletionAdapterOfDeleteMyGameInfo;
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

    @Override
    public Object getMinGameId(d_2<? super Long> continuation) {
        // MIN over an empty table yields one NULL row, which the isNull check below turns into
        // null.
        final s_2 statement = s_2.f(0, "SELECT MIN(gameId) FROM meta_my_game");
        return f4.b_2.q(this.__db, new CancellationSignal(), new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor cursor = f4.b_2.C(MyGameDaoImpl.this.__db, statement);
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return Long.valueOf(cursor.getLong(0));
                    }
                    return null;
                } finally {
                    cursor.close();
                    statement.i();
                }
            }
        }, continuation);
    }

    @Override
    public Object getMaxGameId(d_2<? super Long> continuation) {
        // Same empty-table rule as getMinGameId.
        final s_2 statement = s_2.f(0, "SELECT MAX(gameId) FROM meta_my_game");
        return f4.b_2.q(this.__db, new CancellationSignal(), new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor cursor = f4.b_2.C(MyGameDaoImpl.this.__db, statement);
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return Long.valueOf(cursor.getLong(0));
                    }
                    return null;
                } finally {
                    cursor.close();
                    statement.i();
                }
            }
        }, continuation);
    }

    @Override
    public Object updateLoadPercent(final UpdateMyGameInfoLoadPercent updateMyGameInfoLoadPercent, d_2<? super x_2> continuation) {
        return f4.b_2.r(this.__db, new Callable<x_2>() {
            @Override
            public x_2 call() throws Exception {
                // Keep this order: n() runs only when the update did not throw, and k() runs
                // always.
                MyGameDaoImpl.this.__db.c();
                try {
                    MyGameDaoImpl.this.__updateAdapterOfUpdateMyGameInfoLoadPercent.e(updateMyGameInfoLoadPercent);
                    MyGameDaoImpl.this.__db.n();
                    return x_2.a;
                } finally {
                    MyGameDaoImpl.this.__db.k();
                }
            }
        }, continuation);
    }

    @Override
    public Object countByGameId(final long gameId, d_2<? super Integer> continuation) {
        // COUNT returns one row even with no match, giving 0. Placeholder 1 takes gameId.
        final s_2 statement = s_2.f(1, "SELECT COUNT(gameId) FROM meta_my_game WHERE gameId = ?");
        statement.Y(1, gameId);
        return f4.b_2.q(this.__db, new CancellationSignal(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Cursor cursor = f4.b_2.C(MyGameDaoImpl.this.__db, statement);
                try {
                    return cursor.moveToFirst() ? Integer.valueOf(cursor.getInt(0)) : 0;
                } finally {
                    cursor.close();
                    statement.i();
                }
            }
        }, continuation);
    }

    @Override
    public Object delete(final DeleteMyGameInfo deleteMyGameInfo, d_2<? super x_2> continuation) {
        return f4.b_2.r(this.__db, new Callable<x_2>() {
            @Override
            public x_2 call() throws Exception {
                MyGameDaoImpl.this.__db.c();
                try {
                    // A gameId matching no row deletes nothing and does not throw.
                    MyGameDaoImpl.this.__deletionAdapterOfDeleteMyGameInfo.e(deleteMyGameInfo);
                    MyGameDaoImpl.this.__db.n();
                    return x_2.a;
                } finally {
                    MyGameDaoImpl.this.__db.k();
                }
            }
        }, continuation);
    }

    @Override
    public Object getAll(d_2<? super List<MyGameInfoEntity>> continuation) {
        // There is no ORDER BY, so the list order is not fixed and callers must not rely on it.
        final s_2 statement = s_2.f(0, "SELECT * FROM meta_my_game");
        return f4.b_2.q(this.__db, new CancellationSignal(), new Callable<List<MyGameInfoEntity>>() {
            @Override
            public List<MyGameInfoEntity> call() throws Exception {
                Cursor cursor = f4.b_2.C(MyGameDaoImpl.this.__db, statement);
                try {
                    // These names must match the meta_my_game columns exactly, since SELECT *
                    // fixes no order.
                    int indexOfGameId = f4.b_2.s(cursor, "gameId");
                    int indexOfDuration = f4.b_2.s(cursor, "duration");
                    int indexOfFileSize = f4.b_2.s(cursor, "fileSize");
                    int indexOfName = f4.b_2.s(cursor, "name");
                    int indexOfIconUrl = f4.b_2.s(cursor, "iconUrl");
                    int indexOfPackageName = f4.b_2.s(cursor, "packageName");
                    int indexOfLastPlayTime = f4.b_2.s(cursor, "lastPlayTime");
                    int indexOfBeginPlayTime = f4.b_2.s(cursor, "beginPlayTime");
                    int indexOfUpdateTime = f4.b_2.s(cursor, "updateTime");
                    int indexOfLoadPercent = f4.b_2.s(cursor, "loadPercent");
                    int indexOfCdnUrl = f4.b_2.s(cursor, "cdnUrl");
                    int indexOfPlayGameCount = f4.b_2.s(cursor, "playGameCount");
                    int indexOfGameFlag = f4.b_2.s(cursor, "gameFlag");
                    // The list is pre-sized from the row count. For example, 3 rows give capacity
                    // 3.
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    // The cursor starts before the first row, so moveToNext visits every row,
                    // including the first.
                    while (cursor.moveToNext()) {
                        long rowGameId = cursor.getLong(indexOfGameId);
                        long duration = cursor.getLong(indexOfDuration);
                        long fileSize = cursor.getLong(indexOfFileSize);
                        String name = cursor.isNull(indexOfName) ? null : cursor.getString(indexOfName);
                        String iconUrl = cursor.isNull(indexOfIconUrl) ? null : cursor.getString(indexOfIconUrl);
                        String packageName = cursor.isNull(indexOfPackageName) ? null : cursor.getString(indexOfPackageName);
                        // Argument order must match the MyGameInfoEntity constructor. loadPercent
                        // is read as a float, and only the string columns get null checks.
                        arrayList.add(new MyGameInfoEntity(rowGameId, duration, fileSize, name, iconUrl, packageName, cursor.getLong(indexOfLastPlayTime), cursor.getLong(indexOfBeginPlayTime), cursor.getLong(indexOfUpdateTime), cursor.getFloat(indexOfLoadPercent), cursor.isNull(indexOfCdnUrl) ? null : cursor.getString(indexOfCdnUrl), cursor.getLong(indexOfPlayGameCount), cursor.getLong(indexOfGameFlag)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    statement.i();
                }
            }
        }, continuation);
    }

    @Override
    public Object insert(final MyGameInfoEntity myGameInfoEntity, d_2<? super x_2> continuation) {
        return f4.b_2.r(this.__db, new Callable<x_2>() {
            @Override
            public x_2 call() throws Exception {
                MyGameDaoImpl.this.__db.c();
                try {
                    MyGameInsertionAdapter adapter = MyGameDaoImpl.this.__insertionAdapterOfMyGameInfoEntity;
                    // Same shared-statement handling as the meta_app insert. adapter.c in finally
                    // runs even when p0() throws.
                    adapter.a.a();
                    c1.f_2 insertStatement;
                    // 共享语句空闲时复用，否则新建
                    if (adapter.b.compareAndSet(false, true)) {
                        insertStatement = (c1.f_2) adapter.c.getValue();
                    } else {
                        insertStatement = adapter.a();
                    }
                    try {
                        adapter.d(insertStatement, myGameInfoEntity);
                        insertStatement.p0();
                    } finally {
                        adapter.c(insertStatement);
                    }
                    // n() is reached only when the insert did not throw, and k() in finally runs
                    // either way.
                    MyGameDaoImpl.this.__db.n();
                    return x_2.a;
                } finally {
                    MyGameDaoImpl.this.__db.k();
                }
            }
        }, continuation);
    }
}
