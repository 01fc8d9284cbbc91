package app.meta.db;

import com.meta.box.assist.data.local.db.AppDatabase;
import com.meta.box.assist.data.model.MetaAppInfoEntity;

import query.f_2;

public final class MetaAppUpdateAdapter extends x0.g_2 {
    public MetaAppUpdateAdapter(AppDatabase database) {
        super(database, 0);
    }

    @Override
    public void d(f_2 statement, Object value) {
        MetaAppInfoEntity entity = (MetaAppInfoEntity) value;
        // Indices 1 to 10 follow the SET list in b(), so any change to one must be made in the
        // other.
        statement.Y(1, entity.getId());
        if (entity.getPackageName() == null) {
            statement.A(2);
        } else {
            statement.a(2, entity.getPackageName());
        }
        if (entity.getDisplayName() == null) {
            statement.A(3);
        } else {
            statement.a(3, entity.getDisplayName());
        }
        if (entity.getIconUrl() == null) {
            statement.A(4);
        } else {
            statement.a(4, entity.getIconUrl());
        }
        statement.Y(5, entity.getFileSize());
        if (entity.getCdnUrl() == null) {
            statement.A(6);
        } else {
            statement.a(6, entity.getCdnUrl());
        }
        if (entity.getCentralDirectorySHA1() == null) {
            statement.A(7);
        } else {
            statement.a(7, entity.getCentralDirectorySHA1());
        }
        if (entity.getNa() == null) {
            statement.A(8);
        } else {
            statement.a(8, entity.getNa());
        }
        statement.Y(9, entity.getGameFlag());
        if (entity.getAgeClass() == null) {
            statement.A(10);
        } else {
            statement.a(10, entity.getAgeClass());
        }
        // Index 11 is the WHERE id. Because index 1 also comes from getId(), a row's id is
        // rewritten to its own value and never moved.
        statement.Y(11, entity.getId());
    }

    @Override
    public String b() {
        // OR ABORT fails the statement on a constraint violation. Matching zero rows is not a
        // violation.
        return "UPDATE OR ABORT `meta_app` SET `id` = ?,`packageName` = ?,`displayName` = ?,`iconUrl` = ?,`fileSize` = ?,`cdnUrl` = ?,`centralDirectorySHA1` = ?,`na` = ?,`gameFlag` = ?,`ageClass` = ? WHERE `id` = ?";
    }
}
