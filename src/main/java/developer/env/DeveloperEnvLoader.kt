package developer.env

import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import androidx.fragment.app.Fragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadDeveloperEnv(viewModel: DeveloperEnvViewModel) {
    val games = withContext(Dispatchers.IO) { viewModel.db.myGameDaoLazy.value.getAll() }
    withContext(Dispatchers.Main) { viewModel.gameListLiveData.value = games.toMutableList() }
}

/** Opens the system details page of this app. */
object SystemAppDetailAction : (Fragment) -> Unit {
    override fun invoke(fragment: Fragment) {
        fragment.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", fragment.requireContext().packageName, null))
        )
    }
}

/** Opens the permission page of this app; where the system keeps it private, the details page. */
object AppPermissionAction : (Fragment) -> Unit {
    override fun invoke(fragment: Fragment) {
        runCatching {
            fragment.startActivity(
                Intent("android.intent.action.MANAGE_APP_PERMISSIONS")
                    .putExtra("android.intent.extra.PACKAGE_NAME", fragment.requireContext().packageName)
            )
        }.onFailure { SystemAppDetailAction(fragment) }
    }
}

/** Throws on the main thread, so the Java crash handler reports it. */
object JavaCrashAction : (Fragment) -> Unit {
    override fun invoke(fragment: Fragment) {
        throw RuntimeException("test java crash")
    }
}

/** Raises SIGSEGV in this process, so the native crash handler reports it. */
object NativeCrashAction : (Fragment) -> Unit {
    override fun invoke(fragment: Fragment) {
        Process.sendSignal(Process.myPid(), 11)
    }
}
