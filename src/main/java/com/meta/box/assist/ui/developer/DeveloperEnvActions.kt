/*
 * Game actions for the developer screen, each given the DeveloperEnvFragment it acts on.
 * syncPlayedGames hands a list to the played-games adapter; checkSoFile either passes a package to
 * LaunchGameInteractor or routes the user through a simple dialog; deleteGame removes a game and
 * its stored row, then calls loadDeveloperEnv. File and database work runs on Dispatchers.IO.
 */
package com.meta.box.assist.ui.developer

import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import app.download2.DownloadCallbackBridge
import app.download.LaunchGameInteractor
import brilaria.delegate.KernelHolder
import brilaria.delegate.checkSoAbi
import com.meta.box.assist.R
import com.meta.box.assist.data.model.DeleteMyGameInfo
import com.meta.box.assist.data.model.MyGameInfoEntity
import com.meta.box.assist.ui.dialog.SimpleDialogFragment
import developer.env.loadDeveloperEnv
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun syncPlayedGames(fragment: DeveloperEnvFragment, list: List<MyGameInfoEntity>?) {
    fragment.myPlayedAdapter.setList(list)
}

/**
 * An installed game whose libraries fit armeabi-v7a is launched; otherwise the delete dialog is
 * offered, its right button deleting the game.
 */
suspend fun checkSoFile(entity: MyGameInfoEntity, fragment: DeveloperEnvFragment) {
    // An entity without a package name is ignored, since nothing can be checked or launched for
    // it.
    val pkg = entity.packageName ?: return
    if (withContext(Dispatchers.IO) { checkSoAbi(pkg, "armeabi-v7a") }) {
        KernelHolder.markSoChecked(pkg)
        withContext(Dispatchers.IO) { LaunchGameInteractor.canLaunchGame(pkg, null) }
        return
    }
    val args = SimpleDialogFragment.DialogArgs(fragment).apply {
        title = "so文件不匹配"
        titleVisible = DeveloperEnvFragment.EmptyCallback()
        contentVisible = DeveloperEnvFragment.InstallLaunchAction(fragment, entity)
    }
    // Registered before navigating so the dialog's result is caught, and bound to the view
    // lifecycle so it is removed with the view.
    fragment.parentFragmentManager.setFragmentResultListener(
        SimpleDialogFragment.REQUEST_KEY_RESULT, fragment.viewLifecycleOwner,
        DownloadCallbackBridge(args, fragment.requireActivity())
    )
    fragment.findNavController().navigate(
        R.id.dialog_simple,
        bundleOf("title" to args.title, "content" to "删除 ${entity.name}？", "rightBtnText" to "删除")
    )
}

suspend fun deleteGame(entity: MyGameInfoEntity, fragment: DeveloperEnvFragment) {
    val viewModel = fragment.viewModel
    withContext(Dispatchers.IO) {
        entity.packageName?.let { KernelHolder.delegate.uninstallOrDelete(it, true) }
        viewModel.db.myGameDaoLazy.value.delete(DeleteMyGameInfo(entity.gameId))
    }
    // Runs only after uninstalling and deleting finish, because withContext suspends until its
    // block returns.
    loadDeveloperEnv(viewModel)
}
