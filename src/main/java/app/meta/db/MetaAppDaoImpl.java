package app.meta.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import com.meta.box.assist.data.local.db.AppDatabase;
import com.meta.box.assist.data.model.MetaAppInfoEntity;

import java.util.concurrent.Callable;

import r6.x_2;

import v6.d_2;

import x0.s_2;

public final class MetaAppDaoImpl implements MetaAppDao {
    public final x0.o_2 __db;
    public final MetaAppInsertionAdapter __insertionAdapterOfMetaAppInfoEntity;
    public final MetaAppUpdateAdapter __updateAdapterOfMetaAppInfoEntity;

    public MetaAppDaoImpl(AppDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfMetaAppInfoEntity = new MetaAppInsertionAdapter(database);
        new MetaAppDeleteAdapter(database);
        this.__updateAdapterOfMetaAppInfoEntity = new MetaAppUpdateAdapter(database);
    }

    @Override
    public Object getMinId(d_2<? super Long> continuation) {
        // The first argument tracks the number of ? placeholders: 0 here, 1 in the queries that
        // bind an argument.
        final s_2 statement = s_2.f(0, "SELECT MIN(id) FROM meta_app");
        return f4.b_2.q(this.__db, new CancellationSignal(), new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor cursor = f4.b_2.C(__db, statement);
                try {
                    // MIN over an empty table still returns one row, holding NULL. The isNull
                    // check makes that null rather than an id of 0 from getLong.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return Long.valueOf(cursor.getLong(0));
                    }
                    return null;
                } finally {
                    // This runs even when reading throws, so the cursor is always closed after
                    // each call.
                    cursor.close();
                    statement.i();
                }
            }
        }, continuation);
    }

    @Override
    public Object getMaxId(d_2<? super Long> continuation) {
        final s_2 statement = s_2.f(0, "SELECT MAX(id) FROM meta_app");
        return f4.b_2.q(this.__db, new CancellationSignal(), new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                Cursor cursor = f4.b_2.C(__db, statement);
                try {
                    // Same empty-table rule as getMinId: one NULL row becomes null.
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
    public Object countById(final long id, d_2<? super Integer> continuation) {
        final s_2 statement = s_2.f(1, "SELECT COUNT(id) FROM meta_app WHERE id = ?");
        // Placeholders are 1-based, and the id fills the only ?. It is bound once, before the
        // query runs.
        statement.Y(1, id);
        return f4.b_2.q(this.__db, new CancellationSignal(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Cursor cursor = f4.b_2.C(__db, statement);
                try {
                    // COUNT always yields one row, so the 0 fallback is only reached if the cursor
                    // comes back empty. COUNT(id) skips NULL ids.
                    return cursor.moveToFirst() ? Integer.valueOf(cursor.getInt(0)) : 0;
                } finally {
                    cursor.close();
                    statement.i();
                }
            }
        }, continuation);
    }

    @Override
    public Object insert(final MetaAppInfoEntity metaAppInfoEntity, d_2<? super x_2> continuation) {
        return f4.b_2.r(this.__db, new Callable<x_2>() {
            @Override
            public x_2 call() throws Exception {
                // Keep this order: c() before the try, n() only after the insert returns without
                // throwing, and k() always in finally. Moving n() into finally would run it after
                // a failed insert.
                __db.c();
                try {
                    MetaAppInsertionAdapter adapter = __insertionAdapterOfMetaAppInfoEntity;
                    adapter.a.a();
                    c1.f_2 insertStatement;
                    // 共享语句空闲时复用，否则新建
                    if (adapter.b.compareAndSet(false, true)) {
                        insertStatement = (c1.f_2) adapter.c.getValue();
                    } else {
                        insertStatement = adapter.a();
                    }
                    try {
                        // Values are bound before p0() executes. adapter.c then runs even on a
                        // constraint violation under INSERT OR ABORT, so the error still reaches
                        // the caller.
                        adapter.d(insertStatement, metaAppInfoEntity);
                        insertStatement.p0();
                    } finally {
                        adapter.c(insertStatement);
                    }
                    __db.n();
                    return x_2.a;
                } finally {
                    __db.k();
                }
            }
        }, continuation);
    }

    @Override
    public Object findByPackageName(String packageName, d_2<? super MetaAppInfoEntity> continuation) {
        // LIMIT 1 with no ORDER BY means that if several rows share a packageName, which one comes
        // back is not fixed.
        final s_2 statement = s_2.f(1, "SELECT * FROM meta_app WHERE packageName = ? LIMIT 1");
        // In SQL `packageName = NULL` is never true, so a null name always finds no row.
        if (packageName == null) {
            statement.A(1);
        } else {
            statement.a(1, packageName);
        }
        return f4.b_2.q(this.__db, new CancellationSignal(), new Callable<MetaAppInfoEntity>() {
            @Override
            public MetaAppInfoEntity call() throws Exception {
                Cursor cursor = f4.b_2.C(__db, statement);
                try {
                    // These name strings must match the meta_app column names exactly, since
                    // SELECT * fixes no column order.
                    int indexOfId = f4.b_2.s(cursor, "id");
                    int indexOfPackageName = f4.b_2.s(cursor, "packageName");
                    int indexOfDisplayName = f4.b_2.s(cursor, "displayName");
                    int indexOfIconUrl = f4.b_2.s(cursor, "iconUrl");
                    int indexOfFileSize = f4.b_2.s(cursor, "fileSize");
                    int indexOfCdnUrl = f4.b_2.s(cursor, "cdnUrl");
                    int indexOfCentralDirectorySHA1 = f4.b_2.s(cursor, "centralDirectorySHA1");
                    int indexOfNa = f4.b_2.s(cursor, "na");
                    int indexOfGameFlag = f4.b_2.s(cursor, "gameFlag");
                    int indexOfAgeClass = f4.b_2.s(cursor, "ageClass");
                    String ageClass = null;
                    MetaAppInfoEntity metaAppInfoEntity = null;
                    // No matching row leaves the result null.
                    if (cursor.moveToFirst()) {
                        // id, fileSize and gameFlag are read without an isNull check, unlike the
                        // string columns.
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
                        // Argument order must follow the constructor: id, packageName,
                        // displayName, iconUrl, fileSize, cdnUrl, centralDirectorySHA1, na,
                        // gameFlag, ageClass.
                        metaAppInfoEntity = new MetaAppInfoEntity(appId, appPackageName, displayName, iconUrl, fileSize, cdnUrl, centralDirectorySHA1, na, gameFlag, ageClass);
                    }
                    return metaAppInfoEntity;
                } finally {
                    cursor.close();
                    statement.i();
                }
            }
        }, continuation);
    }

    @Override
    public Object findById(final long id, d_2<? super MetaAppInfoEntity> continuation) {
        // There is no LIMIT, but only the first row is ever read below.
        final s_2 statement = s_2.f(1, "SELECT * FROM meta_app WHERE id = ?");
        statement.Y(1, id);
        return f4.b_2.q(this.__db, new CancellationSignal(), new Callable<MetaAppInfoEntity>() {
            @Override
            public MetaAppInfoEntity call() throws Exception {
                Cursor cursor = f4.b_2.C(__db, statement);
                try {
                    int indexOfId = f4.b_2.s(cursor, "id");
                    int indexOfPackageName = f4.b_2.s(cursor, "packageName");
                    int indexOfDisplayName = f4.b_2.s(cursor, "displayName");
                    int indexOfIconUrl = f4.b_2.s(cursor, "iconUrl");
                    int indexOfFileSize = f4.b_2.s(cursor, "fileSize");
                    int indexOfCdnUrl = f4.b_2.s(cursor, "cdnUrl");
                    int indexOfCentralDirectorySHA1 = f4.b_2.s(cursor, "centralDirectorySHA1");
                    int indexOfNa = f4.b_2.s(cursor, "na");
                    int indexOfGameFlag = f4.b_2.s(cursor, "gameFlag");
                    int indexOfAgeClass = f4.b_2.s(cursor, "ageClass");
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
                    statement.i();
                }
            }
        }, continuation);
    }

    @Override
    public Object update(final MetaAppInfoEntity metaAppInfoEntity, d_2<? super x_2> continuation) {
        return f4.b_2.r(this.__db, new Callable<x_2>() {
            @Override
            public x_2 call() throws Exception {
                // Same order as insert: n() is reached only if the update did not throw, and k()
                // runs either way.
                __db.c();
                try {
                    // Under UPDATE OR ABORT, an entity whose id matches no row changes nothing and
                    // raises no error.
                    __updateAdapterOfMetaAppInfoEntity.e(metaAppInfoEntity);
                    __db.n();
                    return x_2.a;
                } finally {
                    __db.k();
                }
            }
        }, continuation);
    }
}
