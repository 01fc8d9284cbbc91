/*
 * Dispatches incoming binder calls for an assist service. Each numbered code reads its arguments
 * from the data parcel in a fixed order and hands the work to the host client, the download
 * interactor or the kernel in KernelHolder. It then writes a no-exception header and a result into
 * the reply. Most codes cast the Stub to AssistDownloadCallback, so a concrete subclass must
 * implement that type. A nullable parcelable is sent as an int flag followed by its body:
 * ParcelableHelper reads it that way, and code 22 writes it that way. Most codes reply with 1 or
 * 0, while codes 15 and 18 to 22 return a list, a size, a path or a parcelable.
 */
package app.assist.ipc

import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import app.callback.AssistCallbackProxy
import app.callback.IAssistCallback
import app.callback.IAssistDownloadCallback
import assist.provider.HostAssist
import assist.AssistDownloadCallback
import assist.DeleteAllGameFilesJob
import assist.InstallUpdateCallback
import assist.InstallByUriCallback
import brilaria.delegate.KernelHolder
import app.download.GameDownloaderInteractor
import app.download.InstallUriJob
import app.kvstore.KvStores
import app.util.FileSizeUtil
import app.net.Logger
import com.meta.box.assist.data.kv.DownloadKV
import com.meta.box.assist.library.model.VAppData
import com.meta.box.assist.library.model.VResData
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

interface IAssistService : IInterface {
  /**
   * Code 5 reaches this after unwrapping the callback binder, and it passes an empty string if the
   * caller sent a null name.
   */
  fun addDownloadCallback(taskId: Int, processName: String, notifyProgress: Boolean, callback: IAssistDownloadCallback?)

  object ParcelableHelper {
    // A zero flag means null and consumes nothing more. Any other value makes the creator read the
    // body that follows, so the writer must put the same flag first.
    fun <T : Parcelable> readNullableParcelable(parcel: Parcel, creator: Parcelable.Creator<T>): T? {
      return if (parcel.readInt() != 0) creator.createFromParcel(parcel) else null
    }
  }

  abstract class Stub : Binder(), IAssistService {
    init {
      // queryLocalInterface matches this descriptor, so a caller in the same process gets this
      // object directly instead of a proxy.
      attachInterface(this, "com.meta.box.assist.library.service.IAssistService")
    }

    override fun asBinder(): IBinder = this

    @Throws(RemoteException::class)
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
      // Codes in this range must start with the interface token, and enforceInterface throws
      // SecurityException if the caller wrote a different descriptor.
      if (code in 1..16777215) {
        data.enforceInterface("com.meta.box.assist.library.service.IAssistService")
      }
      when (code) {
        // This code lies outside the checked range, so it answers with the descriptor string
        // without reading an interface token.
        1598968902 -> {
          reply!!.writeString("com.meta.box.assist.library.service.IAssistService")
          return true
        }
      }
      when (code) {
        1 -> {
          // Reads must follow the order the caller wrote: an int used as the map key, a process
          // name (the !! throws if it is null), a boolean sent as an int, and the host binder.
          val packageName = data.readInt()
          val processName = data.readString()!!
          val pid = data.readInt() != 0
          val obj = data.readStrongBinder()
          // A binder from this process yields the local IHostServer, and a remote one is wrapped
          // in IHostServer.Stub.Proxy.
          val hostServer: IHostServer? = obj?.let {
            val iin = it.queryLocalInterface("com.meta.box.assist.library.service.IHostServer")
            if (iin is IHostServer) iin else IHostServer.Stub.Proxy(it)
          }
          Logger.d("AssistService addHostServer: $packageName, $processName, $pid, $hostServer")

          val client = HostAssist.getClient()
          // Holding the map's own monitor keeps concurrent binder threads from interleaving a
          // removal with a registration for the same key.
          synchronized(client.hostServers) {
            // Sending a null binder clears the entry for this key.
            if (hostServer == null) {
              // Detach the death recipient of the previous host before dropping it
              client.hostServers[packageName]?.second?.let { recipient ->
                runCatching { recipient.binder.unlinkToDeath(recipient, 0) }
              }
              client.hostServers.remove(packageName)
            } else {
              // The ProcessLink keeps the watched binder, so a later null registration can unlink
              // that same object.
              val recipient = client.ProcessLink(packageName, processName, pid, 1, hostServer.asBinder())
              client.hostServers[packageName] = Pair(hostServer, recipient)
              // link() runs after the pair is stored and while the lock is still held.
              recipient.link()
            }
          }
          reply!!.also {
            it.writeNoException()
            it.writeInt(1)
          }
          return true
        }

        2 -> {
          // Each parcelable has its own presence flag. A null VAppData starts nothing and replies
          // 0, while vReq may stay null and is still passed on.
          val vAppData = ParcelableHelper.readNullableParcelable(data, VAppData.CREATOR)
          val vReq = ParcelableHelper.readNullableParcelable(data, VResData.CREATOR)
          val source = data.readInt()
          // The cast throws ClassCastException unless the concrete Stub also implements
          // AssistDownloadCallback, and the same holds for every code that makes this cast.
          val app = this as AssistDownloadCallback
          val result2 = vAppData?.let { vAppData ->
            app.client.interactor.download(vAppData, vReq, source)
            true
          } ?: false
          reply!!.also {
            it.writeNoException()
            it.writeInt(if (result2) 1 else 0)
          }
          return true
        }

        3 -> {
          val objPackageName = data.readString()
          val objGameId = data.readLong()
          val app = this as AssistDownloadCallback
          // A null package name skips the stop and replies 0. An empty name still stops the
          // download but records no flag.
          val result2 = objPackageName?.let { objPackageName ->
            val interactor = app.client.interactor
            Logger.d("stop : $objGameId  $objPackageName")
            // The key combines the game id and package name, so only the task keyed by this exact
            // pair is stopped.
            interactor.downloader.stop(GameDownloaderInteractor.downloadKey(objGameId, objPackageName))
            if (objPackageName.isNotEmpty()) {
              // Remember that the user stopped this download
              val downloadKV: DownloadKV = org.koin.core.context.GlobalContext.get().get<KvStores>().downloadKV
              // For example, package "a.b" is stored as true under
              // "key_download_stop_by_user_prefix_a.b".
              downloadKV.mmkv.putBoolean("key_download_stop_by_user_prefix_$objPackageName", true)
            }
            true
          } ?: false
          reply!!.also {
            it.writeNoException()
            it.writeInt(if (result2) 1 else 0)
          }
          return true
        }

        4 -> {
          val app = this as AssistDownloadCallback
          // The reply is 1 no matter what stopAll does.
          app.client.interactor.downloader.stopAll()
          reply!!.also {
            it.writeNoException()
            it.writeInt(1)
          }
          return true
        }

        5 -> {
          val pid = data.readInt()
          val packageName = data.readString()
          // The flag arrives as an int, and any non-zero value counts as true.
          @Suppress("NAME_SHADOWING") val result2 = data.readInt() != 0
          val result4 = data.readStrongBinder()
          val callback: IAssistDownloadCallback? = result4?.let {
            val iin = it.queryLocalInterface("com.meta.box.assist.library.callback.IAssistDownloadCallback")
            if (iin is IAssistDownloadCallback) iin else IAssistDownloadCallback.DownloadCallbackStub.DownloadCallbackProxy(it)
          }
          val app = this as AssistDownloadCallback
          app.addDownloadCallback(pid, packageName.orEmpty(), result2, callback)
          reply!!.also {
            it.writeNoException()
            it.writeInt(1)
          }
          return true
        }

        6 -> {
          val result3 = data.readString()
          val result5 = data.readInt() != 0
          // The reply is 1 whenever a package name arrived, whatever uninstallOrDelete does with
          // it.
          @Suppress("NAME_SHADOWING") val result2 = result3?.let { pkg ->
            KernelHolder.kernel.uninstallOrDelete(pkg, result5)
            true
          } ?: false
          reply!!.also {
            it.writeNoException()
            it.writeInt(if (result2) 1 else 0)
          }
          return true
        }

        7 -> {
          val pkg = data.readString()
          val gid = data.readLong()
          val app = this as AssistDownloadCallback
          val result2 = pkg?.let { pkg ->
            runBlocking { app.client.protectedLaunchProxy(pkg, gid) }
            true
          } ?: false
          reply!!.also {
            it.writeNoException()
            it.writeInt(if (result2) 1 else 0)
          }
          return true
        }

        8 -> {
          val result3 = data.readInt() != 0
          KernelHolder.kernel.uninstallAll(result3)
          reply!!.also {
            it.writeNoException()
            it.writeInt(1)
          }
          return true
        }

        9 -> {
          val pkg = data.readString()
          val gid = data.readLong()
          val app = this as AssistDownloadCallback

          // Deletion also runs synchronously, and the reply is 1 even when pkg is null and nothing
          // was deleted.
          if (pkg != null) runBlocking { DeleteAllGameFilesJob(app.client, gid, pkg).run() }
          reply!!.also {
            it.writeNoException()
            it.writeInt(1)
          }
          return true
        }

        10 -> {
          val pkg = data.readString()
          // The game id is read only to move past it in the parcel and is not used.
          data.readLong()
          val app = this as AssistDownloadCallback
          // Each file is deleted recursively and runCatching swallows failures, so a partial
          // deletion still replies 1, while a null or empty package replies 0.
          val result2 = if (!pkg.isNullOrEmpty()) {
            app.client.interactor.getPackageFiles(pkg).forEach {
              runCatching { it.deleteRecursively() }
            }
            true
          } else {
            false
          }
          reply!!.also {
            it.writeNoException()
            it.writeInt(if (result2) 1 else 0)
          }
          return true
        }

        11 -> {
          val pkg = data.readString()
          data.readLong()
          val app = this as AssistDownloadCallback
          // This follows the same pattern as code 10, applied to the user data files.
          val result2 = if (!pkg.isNullOrEmpty()) {
            app.client.interactor.getUserDataFiles(pkg).forEach {
              runCatching { it.deleteRecursively() }
            }
            true
          } else {
            false
          }
          reply!!.also {
            it.writeNoException()
            it.writeInt(if (result2) 1 else 0)
          }
          return true
        }

        12 -> {
          val packageName = data.readString()
          @Suppress("NAME_SHADOWING") val result2 = packageName?.let {
            // The reply is 1 once a package name arrives, and it does not reflect what
            // deleteUserDataCache did.
            KernelHolder.kernel.deleteUserDataCache(it)
            true
          } ?: false
          reply!!.also {
            it.writeNoException()
            it.writeInt(if (result2) 1 else 0)
          }
          return true
        }

        13 -> {
          KernelHolder.kernel.deleteUserDataCacheAll()
          reply!!.also {
            it.writeNoException()
            it.writeInt(1)
          }
          return true
        }

        14 -> {
          val byPackageName = data.readString()
          val result2 = byPackageName?.let { byPackageName ->
            KernelHolder.kernel.isAppInstalled(byPackageName).also {
              Logger.d("isInstalled:$it, packageName:$byPackageName")
            }
          } ?: false
          reply!!.also {
            it.writeNoException()
            it.writeInt(if (result2) 1 else 0)
          }
          return true
        }

        15 -> {
          val packageName = KernelHolder.kernel.getInstalledAppPackageNames()
          reply!!.also {
            it.writeNoException()
            it.writeStringList(packageName)
          }
          return true
        }

        16 -> {
          val packageName = data.readString()
          val gameId = data.readLong()
          val versionCode = data.readString()
          val iAssistCallback = data.readStrongBinder()
          val binder: IAssistCallback? = iAssistCallback?.let {
            val iin = it.queryLocalInterface("com.meta.box.assist.library.callback.IAssistCallback")
            if (iin is IAssistCallback) iin else AssistCallbackProxy(it)
          }
          val app = this as AssistDownloadCallback

          // The APK file path is derived from the package name, game id and version code as
          // received, and InstallUpdateCallback wraps the callback binder even if it is null.
          app.client.interactor.onCallback(
            packageName,
            gameId,
            GameDownloaderInteractor.apkFile(packageName, gameId, versionCode),
            InstallUpdateCallback(binder)
          )
          reply!!.also {
            it.writeNoException()
            it.writeInt(1)
          }
          return true
        }

        17 -> {
          val packageName = data.readString()
          val gameId = data.readLong()
          val uri = ParcelableHelper.readNullableParcelable(data, Uri.CREATOR)
          val iAssistCallback = data.readStrongBinder()
          val callback: IAssistCallback? = iAssistCallback?.let {
            val iin = it.queryLocalInterface("com.meta.box.assist.library.callback.IAssistCallback")
            if (iin is IAssistCallback) iin else AssistCallbackProxy(it)
          }
          val app = this as AssistDownloadCallback
          val interactor = app.client.interactor

          val callback2 = InstallByUriCallback(callback)
          // A missing uri or an empty package name reports failure through the callback at once.
          // Otherwise InstallUriJob runs on the interactor's scope, so a reply of 1 only means the
          // request was accepted.
          if (uri == null) {
            callback2(false)
          } else if (packageName.isNullOrEmpty()) {
            callback2(false)
          } else {
            interactor.scope.launch(block = InstallUriJob(callback2, interactor, packageName, gameId, uri))
          }
          reply!!.also {
            it.writeNoException()
            it.writeInt(1)
          }
          return true
        }

        18 -> {
          val objLaunchPkg = data.readString()
          val objGameId = data.readLong()
          val app = this as AssistDownloadCallback
          // A null or empty package yields 0. Otherwise FileSizeUtil sums the files in the
          // download queue, and the game id is unused.
          val result2 = objLaunchPkg.takeUnless { it.isNullOrEmpty() }?.let {
            FileSizeUtil.getTotalSize(app.client.interactor.getDownloadQueue(it))
          }
          reply!!.also {
            it.writeNoException()
            it.writeLong(result2 ?: 0)
          }
          return true
        }

        19 -> {
          val objLaunchPkg = data.readString()
          val objGameId = data.readLong()
          val app = this as AssistDownloadCallback
          // This has the same shape as code 18, summed over the package files.
          val result2 = objLaunchPkg.takeUnless { it.isNullOrEmpty() }?.let {
            FileSizeUtil.getTotalSize(app.client.interactor.getPackageFiles(it))
          }
          reply!!.also {
            it.writeNoException()
            it.writeLong(result2 ?: 0)
          }
          return true
        }

        20 -> {
          val objLaunchPkg = data.readString()
          val objGameId = data.readLong()
          val app = this as AssistDownloadCallback
          // This has the same shape as code 18, summed over the user data files.
          val result2 = objLaunchPkg.takeUnless { it.isNullOrEmpty() }?.let {
            FileSizeUtil.getTotalSize(app.client.interactor.getUserDataFiles(it))
          }
          reply!!.also {
            it.writeNoException()
            it.writeLong(result2 ?: 0)
          }
          return true
        }

        21 -> {
          val inputFile = data.readString()
          val e = inputFile.takeUnless { it.isNullOrEmpty() }?.let {
            // Null or empty input, or a path the resolver cannot resolve, writes a null string to
            // the reply.
            KernelHolder.resolver().resolve(it)?.absolutePath
          }
          reply!!.also {
            it.writeNoException()
            it.writeString(e)
          }
          return true
        }

        22 -> {
          val method = data.readString()
          val id = data.readInt()
          val param = data.readString()
          val extras = ParcelableHelper.readNullableParcelable(data, Bundle.CREATOR)
          val app = this as AssistDownloadCallback
          Logger.d("AssistOnCallImpl call %s, %s, %s %s", method, id, param, Thread.currentThread().name)
          val result = app.client.bridge(method, id, param, extras)
          reply!!.also {
            it.writeNoException()
            // The result is written as flag 1 plus its body, or flag 0 for null, which matches
            // what readNullableParcelable expects on the other side.
            if (result != null) {
              it.writeInt(1)
              result.writeToParcel(it, 1)
            } else {
              it.writeInt(0)
            }
          }
          return true
        }

        else -> {
          // Codes with no case here fall back to Binder's default handling.
          return super.onTransact(code, data, reply, flags)
        }
      }
    }
  }
}
