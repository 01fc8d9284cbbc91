package app.meta.db;

import com.meta.box.assist.data.local.db.AppDatabase;
import com.meta.box.assist.data.model.DeleteMetaAppInfo;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class MetaAppDeleteAdapter extends EntityDeletionOrUpdateAdapter<Object> {
    public MetaAppDeleteAdapter(AppDatabase database) {
        super(database);
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Object value) {
        // Only the id is bound, and it fills the single ? in the WHERE clause of createQuery().
        statement.bindLong(1, ((DeleteMetaAppInfo) value).getId());
    }

    @Override
    public String createQuery() {
        return "DELETE FROM `meta_app` WHERE `id` = ?";
    }
}
