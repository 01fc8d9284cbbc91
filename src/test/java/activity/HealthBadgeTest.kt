/*
 * Seeds two games in MetaAppDao and launches each through a GameRig with healGame on. The badge is
 * found as an ImageView with id iv inside a window that is still attached. Only the first entry
 * carries gameFlag 0x100, and its TWELVE age class must yield icon_health_12.
 */
package activity

import analytics.core.PandoraRig
import android.widget.ImageView
import app.meta.db.MetaAppDao
import com.meta.box.assist.R
import com.meta.box.assist.data.model.MetaAppInfoEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

/** With the account's health-game switch on, a health game shows its age badge, removed after 3 s; another game's goes at once. */
@RunWith(RobolectricTestRunner::class)
class HealthBadgeTest {
    companion object {
        @JvmStatic @BeforeClass fun serve() = PandoraRig.serve()
    }
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun badgeShownByAgeClassThenRemoved() {
        val rig = GameRig(RuntimeEnvironment.getApplication(), healGame = true)
        val dao = GlobalContext.get().get<MetaAppDao>()
        runBlocking {
            dao.insert(MetaAppInfoEntity(id = 201L, packageName = "com.game.health", gameFlag = 0x100L, ageClass = "TWELVE"))
            dao.insert(MetaAppInfoEntity(id = 202L, packageName = "com.game.plain", ageClass = "EIGHT"))
        }
        val activity = rig.launch("com.game.health", 201L).get()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager)
        val badge = { windows.views.mapNotNull { it.findViewById<ImageView>(R.id.iv) }.filter { it.rootView.isAttachedToWindow } }
        // The drawable's source resource shows which age icon was chosen.
        assertEquals(R.drawable.icon_health_12, shadowOf(badge().single().drawable).createdFromResId)
        // Three seconds of fake main-looper time, followed by settle, let the removal run before
        // the badge list is read again.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        rig.settle()
        assertTrue(badge().isEmpty())

        rig.launch("com.game.plain", 202L)
        // This is checked straight after launch with no extra looper time, so the plain game's
        // badge must already be gone.
        assertTrue(badge().isEmpty())
    }
}
