/*
 * The Room database for the tables meta_app and meta_my_game. createOpenHelper gives Room the
 * create, drop and schema-check steps it runs when the file is opened. createInvalidationTracker
 * registers both tables for change tracking, and clearAllTables empties them. Each DAO
 * implementation is built from this instance on demand and kept in a volatile field behind
 * double-checked locking. CREATE_TABLES feeds both table creation and the identity hash passed to
 * RoomOpenHelper, so the SQL text and the column descriptions in onValidateSchema must change
 * together.
 */
package com.meta.box.assist.data.local.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.meta.db.MetaAppDao
import app.meta.db.MetaAppDaoImpl
import app.meta.db.MyGameDao
import app.meta.db.MyGameDaoImpl
import java.util.Arrays
import java.util.Collections

class AppDatabase_Impl : AppDatabase() {
  /**
   * Volatile so a DAO stored inside the lock by one thread is fully visible to threads that read
   * it on the unlocked fast path.
   */
  @Volatile
  @JvmField
  var _metaAppDao: MetaAppDaoImpl? = null

  @Volatile
  @JvmField
  var _myGameDao: MyGameDaoImpl? = null

  // Builds the SQLite helper whose callback validates the schema of both tables
  public override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // Delegate(1) sets the schema version. The third argument, built below from the CREATE_TABLES
    // text, is the identity hash Room stores in and checks against the database, so editing any
    // statement changes it.
    val _openCallback: RoomOpenHelper = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        // Statements run in list order. IF NOT EXISTS keeps a rerun from failing on tables that
        // already exist.
        CREATE_TABLES.forEach { db.execSQL(it) }
      }

      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        // Must name every table in CREATE_TABLES. A table added there but not here would survive a
        // drop.
        db.execSQL("DROP TABLE IF EXISTS `meta_app`")
        db.execSQL("DROP TABLE IF EXISTS `meta_my_game`")
      }

      public override fun onCreate(db: SupportSQLiteDatabase) {
      }

      public override fun onOpen(db: SupportSQLiteDatabase) {
        // Hooks the invalidation tracker to this connection so later writes to the tracked tables
        // can be noticed.
        internalInitInvalidationTracker(db)
      }

      // Compares the tables found in the database with the ones the entities expect
      public override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        // Column arguments are name, type affinity, notNull, primary-key position, default value
        // and creation source. For example, id is INTEGER NOT NULL with position 1 as the sole
        // key, while displayName is nullable, so notNull is false. Each entry must match the
        // meta_app statement, and the capacity of 10 matches its ten columns.
        val _columnsMetaApp: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(10)
        _columnsMetaApp.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsMetaApp.put("packageName", TableInfo.Column("packageName", "TEXT", true, 0, null, 1))
        _columnsMetaApp.put("displayName", TableInfo.Column("displayName", "TEXT", false, 0, null, 1))
        _columnsMetaApp.put("iconUrl", TableInfo.Column("iconUrl", "TEXT", false, 0, null, 1))
        _columnsMetaApp.put("fileSize", TableInfo.Column("fileSize", "INTEGER", true, 0, null, 1))
        _columnsMetaApp.put("cdnUrl", TableInfo.Column("cdnUrl", "TEXT", false, 0, null, 1))
        _columnsMetaApp.put("centralDirectorySHA1", TableInfo.Column("centralDirectorySHA1", "TEXT", false, 0, null, 1))
        _columnsMetaApp.put("na", TableInfo.Column("na", "TEXT", false, 0, null, 1))
        _columnsMetaApp.put("gameFlag", TableInfo.Column("gameFlag", "INTEGER", true, 0, null, 1))
        _columnsMetaApp.put("ageClass", TableInfo.Column("ageClass", "TEXT", false, 0, null, 1))
        val _foreignKeysMetaApp: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesMetaApp: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoMetaApp: TableInfo = TableInfo("meta_app", _columnsMetaApp, _foreignKeysMetaApp, _indicesMetaApp)
        // TableInfo.read reads the live schema, and equals compares columns, foreign keys and
        // indices. So a changed nullability or an extra index in the file fails here.
        val _existingMetaApp: TableInfo = TableInfo.read(db, "meta_app")
        if (!_infoMetaApp.equals(_existingMetaApp)) {
          // Returns on the first mismatch, so meta_my_game is not checked when meta_app already
          // fails.
          return RoomOpenHelper.ValidationResult(false,
              "meta_app(com.meta.box.assist.data.model.MetaAppInfoEntity).\n Expected:\n" + _infoMetaApp
              + "\n Found:\n" + _existingMetaApp)
        }
        // Thirteen columns, with gameId as the only primary-key column (position 1). loadPercent
        // is the only REAL column.
        val _columnsMyGame: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(13)
        _columnsMyGame.put("gameId", TableInfo.Column("gameId", "INTEGER", true, 1, null, 1))
        _columnsMyGame.put("duration", TableInfo.Column("duration", "INTEGER", true, 0, null, 1))
        _columnsMyGame.put("fileSize", TableInfo.Column("fileSize", "INTEGER", true, 0, null, 1))
        _columnsMyGame.put("name", TableInfo.Column("name", "TEXT", false, 0, null, 1))
        _columnsMyGame.put("iconUrl", TableInfo.Column("iconUrl", "TEXT", false, 0, null, 1))
        _columnsMyGame.put("packageName", TableInfo.Column("packageName", "TEXT", false, 0, null, 1))
        _columnsMyGame.put("lastPlayTime", TableInfo.Column("lastPlayTime", "INTEGER", true, 0, null, 1))
        _columnsMyGame.put("beginPlayTime", TableInfo.Column("beginPlayTime", "INTEGER", true, 0, null, 1))
        _columnsMyGame.put("updateTime", TableInfo.Column("updateTime", "INTEGER", true, 0, null, 1))
        _columnsMyGame.put("loadPercent", TableInfo.Column("loadPercent", "REAL", true, 0, null, 1))
        _columnsMyGame.put("cdnUrl", TableInfo.Column("cdnUrl", "TEXT", false, 0, null, 1))
        _columnsMyGame.put("playGameCount", TableInfo.Column("playGameCount", "INTEGER", true, 0, null, 1))
        _columnsMyGame.put("gameFlag", TableInfo.Column("gameFlag", "INTEGER", true, 0, null, 1))
        val _foreignKeysMyGame: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesMyGame: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoMyGame: TableInfo = TableInfo("meta_my_game", _columnsMyGame, _foreignKeysMyGame, _indicesMyGame)
        val _existingMyGame: TableInfo = TableInfo.read(db, "meta_my_game")
        if (!_infoMyGame.equals(_existingMyGame)) {
          return RoomOpenHelper.ValidationResult(false,
              "meta_my_game(com.meta.box.assist.data.model.MyGameInfoEntity).\n Expected:\n" + _infoMyGame
              + "\n Found:\n" + _existingMyGame)
        }
        // Reached only when both tables match their expected shape exactly.
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, CREATE_TABLES.joinToString().hashCode().toString(16))
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context)
      .name(config.name).callback(_openCallback).build()
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  // Tracks changes to the app and game tables
  public override fun createInvalidationTracker(): InvalidationTracker {
    // No FTS shadow tables and no views, so both maps stay empty and only the two named tables are
    // tracked.
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "meta_app","meta_my_game")
  }

  /**
   * Each DAO maps to an empty list because neither needs type converters.
   */
  public override fun getRequiredTypeConverters(): MutableMap<Class<*>, MutableList<Class<*>>> {
    val _typeConvertersMap: HashMap<Class<*>, MutableList<Class<*>>> = HashMap<Class<*>, MutableList<Class<*>>>()
    _typeConvertersMap.put(MetaAppDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(MyGameDao::class.java, Collections.emptyList())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecs(): MutableSet<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> = HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  public override fun getAutoMigrations(autoMigrationSpecs: MutableMap<Class<out AutoMigrationSpec>, AutoMigrationSpec>): MutableList<Migration> {
    // No auto migrations are declared. Arrays.asList with no arguments gives an empty fixed-size
    // list.
    val _autoMigrations: MutableList<Migration> = Arrays.asList<Migration>()
    return _autoMigrations
  }

  public override fun clearAllTables() {
    // Room rejects this call on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread()
    val _db = super.getOpenHelper().writableDatabase
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction()
      _db.execSQL("DELETE FROM `meta_app`")
      _db.execSQL("DELETE FROM `meta_my_game`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      // Runs in finally, so it happens even if a delete threw. The FULL checkpoint moves
      // write-ahead log pages into the main file. VACUUM is skipped while a transaction is still
      // open, since SQLite refuses VACUUM inside one, for example when the caller holds an outer
      // transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  // Created once, on first use
  public override fun getMetaAppDao(): MetaAppDao {
    // Fast path that skips the lock once the DAO exists.
    if (_metaAppDao != null) {
      return _metaAppDao!!
    }
    synchronized(this) {
      // Checked again under the lock because another thread may have created the DAO between the
      // first check and acquiring the lock.
      if (_metaAppDao == null) {
        _metaAppDao = MetaAppDaoImpl(this)
      }
      return _metaAppDao!!
    }
  }

  // Created once, on first use
  public override fun getMyGameDao(): MyGameDao {
    if (_myGameDao != null) {
      return _myGameDao!!
    }
    synchronized(this) {
      // Same double-checked pattern as getMetaAppDao, sharing the same lock on this instance.
      if (_myGameDao == null) {
        _myGameDao = MyGameDaoImpl(this)
      }
      return _myGameDao!!
    }
  }

  private companion object {
    // The tables as the column descriptions in onValidateSchema expect them.
    val CREATE_TABLES = listOf(
      "CREATE TABLE IF NOT EXISTS `meta_app` (`id` INTEGER NOT NULL, `packageName` TEXT NOT NULL, `displayName` TEXT, `iconUrl` TEXT, `fileSize` INTEGER NOT NULL, `cdnUrl` TEXT, `centralDirectorySHA1` TEXT, `na` TEXT, `gameFlag` INTEGER NOT NULL, `ageClass` TEXT, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `meta_my_game` (`gameId` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `fileSize` INTEGER NOT NULL, `name` TEXT, `iconUrl` TEXT, `packageName` TEXT, `lastPlayTime` INTEGER NOT NULL, `beginPlayTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `loadPercent` REAL NOT NULL, `cdnUrl` TEXT, `playGameCount` INTEGER NOT NULL, `gameFlag` INTEGER NOT NULL, PRIMARY KEY(`gameId`))"
    )
  }
}
