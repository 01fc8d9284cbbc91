package app.meta.db;

import com.meta.box.assist.data.local.db.AppDatabase;
import com.meta.box.assist.data.model.DeleteMetaAppInfo;

import query.f_2;

public final class MetaAppDeleteAdapter extends x0.g_2 {
    public MetaAppDeleteAdapter(AppDatabase database) {
        super(database, 0);
    }

    @Override
    public void d(f_2 statement, Object value) {
        // Only the id is bound, and it fills the single ? in the WHERE clause of b().
        statement.Y(1, ((DeleteMetaAppInfo) value).getId());
    }

    @Override
    public String b() {
        return "DELETE FROM `meta_app` WHERE `id` = ?";
    }
}
