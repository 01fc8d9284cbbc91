package app.meta.db;

import com.meta.box.assist.data.model.MetaAppInfoEntity;

import r6.x_2;

import v6.d_2;

public interface MetaAppDao {
    /**
     * Null, not 0, stands for an empty meta_app table, in both getMinId and getMaxId.
     */
    Object getMinId(d_2<? super Long> continuation);

    Object getMaxId(d_2<? super Long> continuation);

    /**
     * The count covers only rows whose id equals the given one.
     */
    Object countById(long id, d_2<? super Integer> continuation);

    Object insert(MetaAppInfoEntity metaAppInfoEntity, d_2<? super x_2> continuation);

    Object findByPackageName(String packageName, d_2<? super MetaAppInfoEntity> continuation);

    Object findById(long id, d_2<? super MetaAppInfoEntity> continuation);

    Object update(MetaAppInfoEntity metaAppInfoEntity, d_2<? super x_2> continuation);
}
