/*
 * Checks that the MMKV-backed stores keep their values through a new initialisation, which the
 * test treats as a restart. Values are written through the typed stores, or as raw keys, and are
 * read back after restart, either through the stores or with raw MMKV reads. The reads show each
 * value's file and key name. Fields that were never written are also checked to return their
 * defaults.
 */
package app.kvstore

import android.app.Application
import com.meta.box.assist.data.model.DevEnvType
import com.meta.box.assist.data.model.StartupInfo
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KvStoresTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    /** A new process: MMKV initialised again, every id read back from its file. */
    private fun restart() = MMKV.initialize(app)

    @Test
    fun storesKeepTheirKeysAcrossRestarts() {
        // The typed stores and the raw putString below share the id_developer file, so DeveloperKV
        // later reads both from it.
        PandoraIdStore(MMKV.mmkvWithID("id_developer")).currentPandoraId = "pid-1"
        MmkvPropertyStore(MMKV.mmkvWithID("id_common")).lastUpdateAccountDataVersion = 7L
        // The raw string "Pre" is later read back by DeveloperKV as DevEnvType.Pre.
        MMKV.mmkvWithID("id_developer").putString("KEY_CUR_DEV_ENV_TYPE", "Pre")
        restart()
        assertEquals("pid-1", PandoraIdStore(MMKV.mmkvWithID("id_developer")).currentPandoraId)
        assertEquals(7L, MmkvPropertyStore(MMKV.mmkvWithID("id_common")).lastUpdateAccountDataVersion)
        val developer = DeveloperKV(MMKV.mmkvWithID("id_developer"))
        assertEquals(DevEnvType.Pre, developer.getDevEnvType())
        // isFirstOpen was never written in this test, so it reads as true.
        assertTrue(developer.isFirstOpen)
    }

    @Test
    fun objectFieldsFallBackToDefaultAndKeepWrites() {
        val store = MmkvPropertyStore(MMKV.mmkvWithID("id_common"))
        // An unwritten accountData gives an object whose uuid is empty, not null.
        assertEquals("", store.accountData.uuid)
        val games = GameInfoStore(MMKV.mmkvWithID("id_meta_game"))
        assertNull(games.getStartupInfo("k"))
        games.saveGameInfo("com.game", 42L, "Game")
        restart()
        // saveGameInfo writes two keys, package to id and id to package, and both are read here
        // with raw MMKV calls.
        assertEquals(42L, MMKV.mmkvWithID("id_meta_game").getLong("key_prefix_game_pkg_to_id_com.game", 0L))
        assertEquals("com.game", MMKV.mmkvWithID("id_meta_game").getString("key_prefix_game_id_to_pkg_42", null))
    }
}
