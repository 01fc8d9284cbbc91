/*
 * Checks the two ad-free answers UserPrivilegeKV gives for a game against account values put on
 * the host through HostRig. The first answer needs the toggle on, an end time still ahead and a
 * daily count above zero. The per-mod answer also needs "2" among the ad types, which are joined
 * by "==##==".
 */
package com.meta.home.privilege.constant

import app.host.provider.HostDataProvider
import com.meta.box.assist.HostRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The engine's ad-free question: the host's account decides, each rule a veto. */
@RunWith(RobolectricTestRunner::class)
class UserPrivilegeKVTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Each call reinstalls HostRig with fresh account values and re-registers the account observer
     * before both answers are read.
     */
    private fun answers(toggle: Boolean, endTime: Long, types: String, count: Int): List<Boolean> {
        val host = HostRig.install()
        host.put("account", HostRig.account {
            put("isOpenAdFreeToggle", toggle); put("userAdPrivilegeEndTime", endTime); put("removeAdTypeStr", types); put("adFreeCountOneDay", count)
        })
        HostDataProvider.registerAccountObserver(app, false)
        return listOf(UserPrivilegeKV.isAdFreePrivilege("com.game"), UserPrivilegeKV.isAdFreePrivilegeByMod("com.game"))
    }

    @Test
    fun privilegeNeedsToggleTimeTypeAndACount() {
        // End times are in seconds. later is an hour ahead, and later - 7200 is an hour in the
        // past.
        val later = System.currentTimeMillis() / 1000 + 3600
        // With types "32" only the general answer is true. Adding "2" turns the per-mod answer on.
        // Turning the toggle off, a past end time or a zero count each turns both answers off.
        assertEquals(listOf(true, false), answers(true, later, "32", 1))
        assertEquals(listOf(true, true), answers(true, later, "32==##==2", 1))
        assertEquals(listOf(false, false), answers(false, later, "32==##==2", 1))
        assertEquals(listOf(false, false), answers(true, later - 7200, "32==##==2", 1))
        assertEquals(listOf(false, false), answers(true, later, "32==##==2", 0))
    }
}
