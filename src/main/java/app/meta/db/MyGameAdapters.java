/*
 * Binds values into Room statements for the meta_my_game table: one insert, one delete by gameId,
 * and four updates that each rewrite some columns of the row with a matching gameId. Each adapter
 * casts the Object it receives to its own model type, so any other type fails with a
 * ClassCastException. The placeholders in each createQuery are filled by index in bind, so column
 * lists and bind indexes must change together. MyGameStatements supplies the null-aware string
 * binding used for the text columns.
 */
package app.meta.db;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meta.box.assist.data.local.db.AppDatabase;
import com.meta.box.assist.data.model.DeleteMyGameInfo;
import com.meta.box.assist.data.model.MyGameInfoEntity;
import com.meta.box.assist.data.model.UpdateMyGameInfoCdnUrl;
import com.meta.box.assist.data.model.UpdateMyGameInfoDuration;
import com.meta.box.assist.data.model.UpdateMyGameInfoLoadPercent;

/** The meta_my_game statements of MyGameDaoImpl (Room adapters). */
final class MyGameInsertionAdapter extends EntityInsertionAdapter<Object> {
    MyGameInsertionAdapter(AppDatabase database) {
        super(database);
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Object value) {
        // Indexes 1 to 13 follow the column list in createQuery below. MyGameTableAdapter reuses
        // this bind for its first 13 placeholders.
        MyGameInfoEntity entity = (MyGameInfoEntity) value;
        statement.bindLong(1, entity.getGameId());
        statement.bindLong(2, entity.getDuration());
        statement.bindLong(3, entity.getFileSize());
        MyGameStatements.bindString(statement, 4, entity.getName());
        MyGameStatements.bindString(statement, 5, entity.getIconUrl());
        MyGameStatements.bindString(statement, 6, entity.getPackageName());
        statement.bindLong(7, entity.getLastPlayTime());
        statement.bindLong(8, entity.getBeginPlayTime());
        statement.bindLong(9, entity.getUpdateTime());
        statement.bindDouble(10, entity.getLoadPercent());
        MyGameStatements.bindString(statement, 11, entity.getCdnUrl());
        statement.bindLong(12, entity.getPlayGameCount());
        statement.bindLong(13, entity.getGameFlag());
    }

    @Override
    public String createQuery() {
        // OR ABORT makes an insert that breaks a table constraint, such as a uniqueness rule, fail
        // and undo that statement rather than replace the existing row.
        return "INSERT OR ABORT INTO `meta_my_game` (`gameId`,`duration`,`fileSize`,`name`,`iconUrl`,`packageName`,`lastPlayTime`,`beginPlayTime`,`updateTime`,`loadPercent`,`cdnUrl`,`playGameCount`,`gameFlag`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }
}

final class MyGameDeleteAdapter extends EntityDeletionOrUpdateAdapter<Object> {
    MyGameDeleteAdapter(AppDatabase database) {
        super(database);
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Object value) {
        // Only gameId is bound, so a gameId with no row deletes nothing.
        statement.bindLong(1, ((DeleteMyGameInfo) value).getGameId());
    }

    @Override
    public String createQuery() {
        return "DELETE FROM `meta_my_game` WHERE `gameId` = ?";
    }
}

final class MyGameLoadPercentUpdateAdapter extends EntityDeletionOrUpdateAdapter<Object> {
    MyGameLoadPercentUpdateAdapter(AppDatabase database) {
        super(database);
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Object value) {
        UpdateMyGameInfoLoadPercent info = (UpdateMyGameInfoLoadPercent) value;
        // gameId is bound twice, as the SET value at 1 and the WHERE value at 4, so the row keeps
        // its gameId.
        statement.bindLong(1, info.getGameId());
        statement.bindDouble(2, info.getLoadPercent());
        statement.bindLong(3, info.getUpdateTime());
        statement.bindLong(4, info.getGameId());
    }

    @Override
    public String createQuery() {
        // Apart from the unchanged key, only loadPercent and updateTime change, and a gameId with
        // no row updates nothing.
        return "UPDATE OR ABORT `meta_my_game` SET `gameId` = ?,`loadPercent` = ?,`updateTime` = ? WHERE `gameId` = ?";
    }
}

/** Whole-row update of meta_my_game (built by MyGameDaoImpl, not called by a DAO method). */
final class MyGameTableAdapter extends EntityDeletionOrUpdateAdapter<Object> {
    /**
     * Kept only for its bind, whose 13 values match the 13 SET columns of this update.
     */
    private final MyGameInsertionAdapter row;

    MyGameTableAdapter(AppDatabase database) {
        super(database);
        row = new MyGameInsertionAdapter(database);
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Object value) {
        row.bind(statement, value);
        // Index 14 is the WHERE gameId, taken from the same entity, so the update hits the row
        // that already has that gameId.
        statement.bindLong(14, ((MyGameInfoEntity) value).getGameId());
    }

    @Override
    public String createQuery() {
        return "UPDATE OR ABORT `meta_my_game` SET `gameId` = ?,`duration` = ?,`fileSize` = ?,`name` = ?,`iconUrl` = ?,`packageName` = ?,`lastPlayTime` = ?,`beginPlayTime` = ?,`updateTime` = ?,`loadPercent` = ?,`cdnUrl` = ?,`playGameCount` = ?,`gameFlag` = ? WHERE `gameId` = ?";
    }
}

/** Duration update of meta_my_game (built by MyGameDaoImpl, not called by a DAO method). */
final class MyGameRowAdapter extends EntityDeletionOrUpdateAdapter<Object> {
    MyGameRowAdapter(AppDatabase database) {
        super(database);
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Object value) {
        // gameId goes to both 1 and 3, so the key stays as it was. For example, gameId 7 with
        // duration 300 sets duration to 300 on row 7 only.
        UpdateMyGameInfoDuration info = (UpdateMyGameInfoDuration) value;
        statement.bindLong(1, info.getGameId());
        statement.bindLong(2, info.getDuration());
        statement.bindLong(3, info.getGameId());
    }

    @Override
    public String createQuery() {
        return "UPDATE OR ABORT `meta_my_game` SET `gameId` = ?,`duration` = ? WHERE `gameId` = ?";
    }
}

/** Download address update of meta_my_game (built by MyGameDaoImpl, not called by a DAO method). */
final class MyGameRecordAdapter extends EntityDeletionOrUpdateAdapter<Object> {
    MyGameRecordAdapter(AppDatabase database) {
        super(database);
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Object value) {
        UpdateMyGameInfoCdnUrl info = (UpdateMyGameInfoCdnUrl) value;
        statement.bindLong(1, info.getGameId());
        // A null cdnUrl is stored as NULL, which clears the column.
        MyGameStatements.bindString(statement, 2, info.getCdnUrl());
        statement.bindLong(3, info.getGameId());
    }

    @Override
    public String createQuery() {
        return "UPDATE OR ABORT `meta_my_game` SET `gameId` = ?,`cdnUrl` = ? WHERE `gameId` = ?";
    }
}

final class MyGameStatements {
    private MyGameStatements() {
    }

    /** Null strings are bound as NULL. */
    static void bindString(SupportSQLiteStatement statement, int index, String value) {
        // Null values go to bindNull, so nullable text columns such as name or cdnUrl get SQL NULL
        // instead of a string bind.
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }
}
