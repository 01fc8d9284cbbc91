package app.meta.db;

import com.meta.box.assist.data.model.DeleteMyGameInfo;
import com.meta.box.assist.data.model.MyGameInfoEntity;
import com.meta.box.assist.data.model.UpdateMyGameInfoLoadPercent;

import java.util.List;

import r6.x_2;

import v6.d_2;

public interface MyGameDao {
    /**
     * Null, not 0, stands for an empty meta_my_game table, in both min and max.
     */
    Object getMinGameId(d_2<? super Long> continuation);

    Object getMaxGameId(d_2<? super Long> continuation);

    Object updateLoadPercent(UpdateMyGameInfoLoadPercent updateMyGameInfoLoadPercent, d_2<? super x_2> continuation);

    Object countByGameId(long gameId, d_2<? super Integer> continuation);

    Object delete(DeleteMyGameInfo deleteMyGameInfo, d_2<? super x_2> continuation);

    /**
     * An empty table yields an empty list, not null.
     */
    Object getAll(d_2<? super List<MyGameInfoEntity>> continuation);

    Object insert(MyGameInfoEntity myGameInfoEntity, d_2<? super x_2> continuation);
}
