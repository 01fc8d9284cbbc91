package app.meta.db;

import com.meta.box.assist.data.local.db.AppDatabase;
import com.meta.box.assist.data.model.MetaAppInfoEntity;

import query.f_2;

public final class MetaAppInsertionAdapter extends x0.g_2 {
    public MetaAppInsertionAdapter(AppDatabase database) {
        super(database, 1);
    }

    @Override
    public void d(f_2 statement, Object value) {
        MetaAppInfoEntity entity = (MetaAppInfoEntity) value;
        // Bind indices 1 to 10 follow the column list in b(). Reordering either side shifts values
        // into the wrong columns.
        statement.Y(1, entity.getId());
        // Null strings take the A branch, and every other value is bound through a, index by
        // index.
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
    }

    @Override
    public String b() {
        // The id comes from the entity, not the database. OR ABORT makes a constraint violation
        // fail this statement with an error.
        return "INSERT OR ABORT INTO `meta_app` (`id`,`packageName`,`displayName`,`iconUrl`,`fileSize`,`cdnUrl`,`centralDirectorySHA1`,`na`,`gameFlag`,`ageClass`) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }
}
