/*
 * Supplies the shared INSERT for meta_app rows and copies one MetaAppInfoEntity into its ten
 * placeholders. MetaAppDaoImpl.insert borrows the statement, calls bind, executes it and hands it
 * back. Text fields bind as NULL when their getter returns null, while id, fileSize and gameFlag
 * always bind as longs.
 */
package app.meta.db;

import com.meta.box.assist.data.local.db.AppDatabase;
import com.meta.box.assist.data.model.MetaAppInfoEntity;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class MetaAppInsertionAdapter extends EntityInsertionAdapter<Object> {
    public MetaAppInsertionAdapter(AppDatabase database) {
        super(database);
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Object value) {
        // The Object parameter is cast unchecked, so any value other than a MetaAppInfoEntity
        // throws ClassCastException before anything is bound.
        MetaAppInfoEntity entity = (MetaAppInfoEntity) value;
        // Bind indices 1 to 10 follow the column list in createQuery(). Reordering either side shifts values
        // into the wrong columns.
        statement.bindLong(1, entity.getId());
        if (entity.getPackageName() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, entity.getPackageName());
        }
        if (entity.getDisplayName() == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, entity.getDisplayName());
        }
        if (entity.getIconUrl() == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, entity.getIconUrl());
        }
        statement.bindLong(5, entity.getFileSize());
        if (entity.getCdnUrl() == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, entity.getCdnUrl());
        }
        if (entity.getCentralDirectorySHA1() == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, entity.getCentralDirectorySHA1());
        }
        if (entity.getNa() == null) {
            statement.bindNull(8);
        } else {
            statement.bindString(8, entity.getNa());
        }
        statement.bindLong(9, entity.getGameFlag());
        if (entity.getAgeClass() == null) {
            statement.bindNull(10);
        } else {
            statement.bindString(10, entity.getAgeClass());
        }
    }

    @Override
    public String createQuery() {
        // OR ABORT makes a constraint conflict fail this statement with an exception. Inside
        // MetaAppDaoImpl.insert, that exception skips setTransactionSuccessful, so the whole
        // transaction rolls back.
        return "INSERT OR ABORT INTO `meta_app` (`id`,`packageName`,`displayName`,`iconUrl`,`fileSize`,`cdnUrl`,`centralDirectorySHA1`,`na`,`gameFlag`,`ageClass`) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }
}
