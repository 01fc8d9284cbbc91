package com.meta.box.assist.data.local.db

import query.c_2
import app.meta.db.MetaAppDao
import app.meta.db.MetaAppDaoImpl
import app.meta.db.MyGameDao
import app.meta.db.MyGameDaoImpl
import x0.e_2
import x0.j_2
import x0.r_2
import java.util.Arrays
import java.util.Collections

class AppDatabase_Impl : AppDatabase() {
  /**
   * Volatile lets the unlocked null check in the getter see a fully built instance.
   */
  @Volatile
  @JvmField
  var _metaAppDao: MetaAppDaoImpl? = null

  @Volatile
  @JvmField
  var _myGameDao: MyGameDaoImpl? = null

  // Builds the SQLite helper whose callback validates the schema of both tables
  public override fun e(config: e_2): c_2 {
    val _openCallback: r_2 = r_2(config, object : r_2.a_2() {
      // Compares the tables found in the database with the ones the entities expect
      public override fun a(db: d1.b_2): r_2.b_2 {
        // Capacity 10 matches the ten columns put below; keep this map in step with
        // MetaAppInfoEntity.
        val _columnsMetaApp: HashMap<String, z0.a_2.a_3> = HashMap<String, z0.a_2.a_3>(10)
        _columnsMetaApp.put("id", z0.a_2.a_3("id", "INTEGER", true, 1, null, 1))
        _columnsMetaApp.put("packageName", z0.a_2.a_3("packageName", "TEXT", true, 0, null, 1))
        _columnsMetaApp.put("displayName", z0.a_2.a_3("displayName", "TEXT", false, 0, null, 1))
        _columnsMetaApp.put("iconUrl", z0.a_2.a_3("iconUrl", "TEXT", false, 0, null, 1))
        _columnsMetaApp.put("fileSize", z0.a_2.a_3("fileSize", "INTEGER", true, 0, null, 1))
        _columnsMetaApp.put("cdnUrl", z0.a_2.a_3("cdnUrl", "TEXT", false, 0, null, 1))
        _columnsMetaApp.put("centralDirectorySHA1", z0.a_2.a_3("centralDirectorySHA1", "TEXT", false, 0, null, 1))
        _columnsMetaApp.put("na", z0.a_2.a_3("na", "TEXT", false, 0, null, 1))
        _columnsMetaApp.put("gameFlag", z0.a_2.a_3("gameFlag", "INTEGER", true, 0, null, 1))
        _columnsMetaApp.put("ageClass", z0.a_2.a_3("ageClass", "TEXT", false, 0, null, 1))
        // No foreign keys or indices are expected, so both sets stay empty.
        val _foreignKeysMetaApp: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesMetaApp: HashSet<Nothing> = HashSet<Nothing>(0)
        val _infoMetaApp: z0.a_2 = z0.a_2("meta_app", _columnsMetaApp, _foreignKeysMetaApp, _indicesMetaApp)
        val _existingMetaApp: z0.a_2 = z0.a_2.a(db, "meta_app")
        // On a mismatch this returns early with the expected and found descriptions, and
        // meta_my_game is not checked.
        if (!_infoMetaApp.equals(_existingMetaApp)) {
          return r_2.b_2(false,
              "meta_app(com.meta.box.assist.data.model.MetaAppInfoEntity).\n Expected:\n" + _infoMetaApp
              + "\n Found:\n" + _existingMetaApp)
        }
        // Capacity 13 matches the thirteen columns put below; keep this map in step with
        // MyGameInfoEntity.
        val _columnsMyGame: HashMap<String, z0.a_2.a_3> = HashMap<String, z0.a_2.a_3>(13)
        _columnsMyGame.put("gameId", z0.a_2.a_3("gameId", "INTEGER", true, 1, null, 1))
        _columnsMyGame.put("duration", z0.a_2.a_3("duration", "INTEGER", true, 0, null, 1))
        _columnsMyGame.put("fileSize", z0.a_2.a_3("fileSize", "INTEGER", true, 0, null, 1))
        _columnsMyGame.put("name", z0.a_2.a_3("name", "TEXT", false, 0, null, 1))
        _columnsMyGame.put("iconUrl", z0.a_2.a_3("iconUrl", "TEXT", false, 0, null, 1))
        _columnsMyGame.put("packageName", z0.a_2.a_3("packageName", "TEXT", false, 0, null, 1))
        _columnsMyGame.put("lastPlayTime", z0.a_2.a_3("lastPlayTime", "INTEGER", true, 0, null, 1))
        _columnsMyGame.put("beginPlayTime", z0.a_2.a_3("beginPlayTime", "INTEGER", true, 0, null, 1))
        _columnsMyGame.put("updateTime", z0.a_2.a_3("updateTime", "INTEGER", true, 0, null, 1))
        _columnsMyGame.put("loadPercent", z0.a_2.a_3("loadPercent", "REAL", true, 0, null, 1))
        _columnsMyGame.put("cdnUrl", z0.a_2.a_3("cdnUrl", "TEXT", false, 0, null, 1))
        _columnsMyGame.put("playGameCount", z0.a_2.a_3("playGameCount", "INTEGER", true, 0, null, 1))
        _columnsMyGame.put("gameFlag", z0.a_2.a_3("gameFlag", "INTEGER", true, 0, null, 1))
        val _foreignKeysMyGame: HashSet<Nothing> = HashSet<Nothing>(0)
        val _indicesMyGame: HashSet<Nothing> = HashSet<Nothing>(0)
        val _infoMyGame: z0.a_2 = z0.a_2("meta_my_game", _columnsMyGame, _foreignKeysMyGame, _indicesMyGame)
        val _existingMyGame: z0.a_2 = z0.a_2.a(db, "meta_my_game")
        if (!_infoMyGame.equals(_existingMyGame)) {
          return r_2.b_2(false,
              "meta_my_game(com.meta.box.assist.data.model.MyGameInfoEntity).\n Expected:\n" + _infoMyGame
              + "\n Found:\n" + _existingMyGame)
        }
        // Reached only when both tables match their expected descriptions.
        return r_2.b_2(true, null)
      }
    })
    // The helper is built from config.c's factory and carries the validating callback above.
    val _sqliteConfig: c_2.b_2 = c_2.b_2(config.a, config.b, _openCallback, false)
    val _helper: c_2 = config.c.a(_sqliteConfig)
    return _helper
  }

  // Tracks changes to the app and game tables
  public override fun d(): j_2 {
    // Neither table has shadow tables or views, so both maps are empty.
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    return j_2(this, _shadowTablesMap, _viewTables, "meta_app","meta_my_game")
  }

  public override fun i(): MutableMap<Class<*>, MutableList<Class<*>>> {
    val _typeConvertersMap: HashMap<Class<*>, MutableList<Class<*>>> = HashMap<Class<*>, MutableList<Class<*>>>()
    // Neither DAO needs type converters, so each gets an empty list.
    _typeConvertersMap.put(MetaAppDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(MyGameDao::class.java, Collections.emptyList())
    return _typeConvertersMap
  }

  public override fun h(): MutableSet<Class<Any>> {
    // No auto-migration specs are declared.
    val _autoMigrationSpecsSet: HashSet<Class<Any>> = HashSet<Class<Any>>()
    return _autoMigrationSpecsSet
  }

  public override fun f(autoMigrationSpecs: LinkedHashMap<*, *>): MutableList<y0.a_2> {
    // Returns an empty fixed-size list because there are no auto migrations.
    val _autoMigrations: MutableList<y0.a_2> = Arrays.asList<y0.a_2>()
    return _autoMigrations
  }

  // Created once, on first use
  public override fun getMetaAppDao(): MetaAppDao {
    // Fast path without the lock once the DAO exists.
    if (_metaAppDao != null) {
      return _metaAppDao!!
    }
    synchronized(this) {
      // Checked again under the lock so two racing threads cannot create two instances.
      if (_metaAppDao == null) {
        _metaAppDao = MetaAppDaoImpl(this)
      }
      return _metaAppDao!!
    }
  }

  // Created once, on first use
  public override fun getMyGameDao(): MyGameDao {
    // Fast path without the lock once the DAO exists.
    if (_myGameDao != null) {
      return _myGameDao!!
    }
    synchronized(this) {
      // Checked again under the lock so two racing threads cannot create two instances.
      if (_myGameDao == null) {
        _myGameDao = MyGameDaoImpl(this)
      }
      return _myGameDao!!
    }
  }
}
