/*
 * Manages a floating badge view for each created activity. The holder's createView inflates the
 * layout and stores the binding, which onActivityCreated later reads on the main thread. Each
 * creation looks up the activity's package in MetaAppDao on an IO thread. It then picks the badge
 * image from the record's ageClass and removes the badge at once if the record is not marked
 * SyleZa. It removes the badge again after the delay.
 */
package syleza

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewbinding.ViewBindings
import com.meta.box.assist.R
import com.meta.box.assist.databinding.FloatingBallHealthGameBinding
import app.meta.db.MetaAppDao
import app.floatball.ActivityFloatManager
import app.floatball.FloatWindowHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.net.Logger

internal class SyleZaLifecycle (
    private val metaApp: Application,
    private val metaAppDao: MetaAppDao
) : ActivityFloatManager() {

    override fun getHolder(): FloatWindowHolder {
        return floatingBallView
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        super.onActivityCreated(activity, savedInstanceState)
        Logger.log("jdoe_health : onActivityCreated")
        // The lookup runs on Dispatchers.IO. All view changes below happen on Dispatchers.Main.
        GlobalScope.launch(Dispatchers.IO) {
            // The job is launched on GlobalScope, so it is not cancelled with the activity and can
            // still touch binding after the activity is gone.
            val packageName = activity.packageName
            val gameFromDb = metaAppDao.findByPackageName(packageName)
            withContext(Dispatchers.Main) {
                // A null record or any other ageClass leaves the image as it was; SIXTEEN and
                // EIGHTEEN share the 16 icon.
                when (gameFromDb?.ageClass) {
                    "EIGHT" -> {
                        binding.iv.setImageResource(R.drawable.icon_health_8)
                    }
                    "TWELVE" -> {
                        binding.iv.setImageResource(R.drawable.icon_health_12)
                    }
                    "EIGHTEEN", "SIXTEEN" -> {
                        binding.iv.setImageResource(R.drawable.icon_health_16)
                    }
                }
                // A missing record keeps the badge for the full delay; only a found record whose
                // isSyleZa() is false removes it early.
                if (gameFromDb != null && !gameFromDb.isSyleZa()) {
                    removeView2(binding.root)
                    Logger.log("jdoe_health : onActivityCreated info?.isSyleZa() == false")
                }
                // Hide the badge after a delay; this game gets a longer one
                delay(if (activity.packageName.contains("tank.battle.droid.stars")) 6000L else 3000L)
                // Runs for every lookup result, including after an early removal above.
                removeView2(binding.root)
                Logger.log("jdoe_health : onActivityCreated gone")
            }
        }
    }

    /**
     * Set only by createView; reading it before the holder has created its view throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: FloatingBallHealthGameBinding

    /**
     * A single holder instance is returned by getHolder, so all activities share one binding,
     * reassigned each time createView runs.
     */
    private val floatingBallView = object : FloatWindowHolder() {

        override fun prepare() {
        }

        override fun createView(): View {
            val view =
                LayoutInflater.from(metaApp).inflate(R.layout.floating_ball_health_game, null, false)
            val iv = R.id.iv
            // The layout is inflated with no parent, so the root's XML layout params are not
            // applied; a missing iv child fails with its resource name in the message.
            val imageView = ViewBindings.findChildViewById<ImageView>(view, iv)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(iv))
            // The layout root must be a FrameLayout; any other root type throws ClassCastException
            // here.
            val root = view as FrameLayout
            this@SyleZaLifecycle.binding = FloatingBallHealthGameBinding(root, imageView)
            return root

        }

        // -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT; the height returns the same.
        override fun getWidth(): Int {
            return -1
        }

        override fun getHeight(): Int {
            return -1
        }
    }

}
