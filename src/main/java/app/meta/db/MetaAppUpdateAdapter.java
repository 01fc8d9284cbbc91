/*
 * Supplies the UPDATE for meta_app and binds one MetaAppInfoEntity into it. MetaAppDaoImpl.update
 * passes the entity to handle(), which binds and runs the statement. The row is chosen by the
 * entity's id, and every column, id included, is rewritten from the entity.
 */
package app.meta.db;

import com.meta.box.assist.data.local.db.AppDatabase;
import com.meta.box.assist.data.model.MetaAppInfoEntity;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class MetaAppUpdateAdapter extends EntityDeletionOrUpdateAdapter<Object> {
    public MetaAppUpdateAdapter(AppDatabase database) {
        super(database);
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Object value) {
        // The cast is unchecked, so a value of any other type throws ClassCastException.
        MetaAppInfoEntity entity = (MetaAppInfoEntity) value;
        // Indices 1 to 10 follow the SET list in createQuery(), so any change to one must be made in the
        // other.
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
        // The eleventh placeholder is the WHERE id. It takes the same getId() as index 1, so for
        // id 42 the statement becomes SET id = 42 and so on, WHERE id = 42, and the key never
        // changes.
        statement.bindLong(11, entity.getId());
    }

    @Override
    public String createQuery() {
        // Null fields bind as NULL and clear the stored value, since nothing here skips null
        // fields. OR ABORT makes a constraint conflict throw and undo this statement.
        return "UPDATE OR ABORT `meta_app` SET `id` = ?,`packageName` = ?,`displayName` = ?,`iconUrl` = ?,`fileSize` = ?,`cdnUrl` = ?,`centralDirectorySHA1` = ?,`na` = ?,`gameFlag` = ?,`ageClass` = ? WHERE `id` = ?";
    }
}
