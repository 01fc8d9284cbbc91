/*
 * Covers the main-process side that game processes talk to. Lifecycle reports through
 * StateReporter feed ProcessRegistry's foreground state. The "getMainProcessBinder" provider call
 * hands out the hub's binder. MainProcessHub routes game method calls to registered handlers and
 * pushes updates back to registered game processes. Some calls are sent as hand-written Parcels,
 * so the interface token and the order of writes must match what the binder reads for each
 * transaction code.
 */
package com.meta.box.assist.function.ipc

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import app.callback.AdFreeCountUpdateCoroutine
import app.ipc.MainProcessInterface
import app.ipc.OtherProcessInterface
import app.runtime.ProcessRegistry
import assist.MainProcessHub
import assist.StateReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainProcessProviderTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun gameEventsFeedTheRegistry() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Creation events alone make neither package foreground. Only ACTIVITY_RESUMED does, and
        // ACTIVITY_PAUSED clears it again for that package alone.
        StateReporter.report("com.game.one", 11L, "com.game.one", "APP_CREATED_AFTER", null)
        StateReporter.report("com.game.two", 12L, "com.game.two", "APP_CREATED_BEFORE", null)
        assertFalse(ProcessRegistry.isForegroundPackage("com.game.one"))
        StateReporter.report("com.game.one", 11L, "com.game.one", "ACTIVITY_RESUMED", activity)
        assertTrue(ProcessRegistry.isForegroundPackage("com.game.one"))
        assertFalse(ProcessRegistry.isForegroundPackage("com.game.two"))
        StateReporter.report("com.game.one", 11L, "com.game.one", "ACTIVITY_PAUSED", activity)
        assertFalse(ProcessRegistry.isForegroundPackage("com.game.one"))
        // no package: dropped before the registry is touched
        val result = app.contentResolver.call(StateReporter.MAIN_PROCESS_URI, "dispatchVAProcessEvent", "APP_CREATED_AFTER", Bundle().apply { putInt("EXTRAS_KEY_PROCESS_ID", 7) })
        assertNull(result)
        // A registry key ending in "-7" would mean the event carrying process id 7 got through
        // despite having no package.
        assertFalse(ProcessRegistry.processes.keys.any { it.endsWith("-7") })
    }

    @Test
    fun mainProcessBinderRegistersAndCalls() {
        // The binder is read from the "EXTRAS_KEY_BINDER" entry of the call's result bundle.
        val binder = app.contentResolver.call(StateReporter.MAIN_PROCESS_URI, "getMainProcessBinder", null, null)!!
            .getBinder("EXTRAS_KEY_BINDER")!!
        // The provider hands out the hub's CallBackBinder object itself, so assertSame holds.
        assertSame(MainProcessHub.CallBackBinder, binder)
        val received = ArrayList<String>()
        // The handler is registered for "showAd" only and records pid, package, int and string
        // arguments in order.
        MainProcessHub.addMethodCallback("showAd") { pid, pkg, i, s, _ -> received.add("$pid $pkg $i $s") }
        val other = object : OtherProcessInterface.OtherProcessStub() {
            override fun call(method: String, intArg: Int, stringArg: String?, extras: Bundle?) {}
        }
        // Registering through the proxy goes over the binder, and the hub ends up with one
        // callback for com.game.one.
        MainProcessInterface.MainProcessProxy(binder).registerCallback(42, "com.game.one", other)
        assertEquals(1, MainProcessHub.CallBackBinder.callbacksOf("com.game.one").size)
        // A call from com.game.two, which has no registered callback, still reaches the handler.
        // The unknownMethod call reaches no handler, which leaves exactly two entries.
        call(binder, 42, "com.game.one", "showAd", 3, "pos")
        call(binder, 43, "com.game.two", "showAd", 4, null)
        call(binder, 42, "com.game.one", "unknownMethod", 5, "x")
        assertEquals(listOf("42 com.game.one 3 pos", "43 com.game.two 4 null"), received)
        // Transaction FIRST_CALL_TRANSACTION + 2, carrying pid 42 and the package, removes that
        // package's callback again.
        val data = Parcel.obtain()
        data.writeInterfaceToken("com.meta.box.assist.IMainProcessInterface")
        data.writeInt(42)
        data.writeString("com.game.one")
        binder.transact(IBinder.FIRST_CALL_TRANSACTION + 2, data, Parcel.obtain(), 0)
        assertTrue(MainProcessHub.CallBackBinder.callbacksOf("com.game.one").isEmpty())
    }

    /**
     * Sends a method call as transaction FIRST_CALL_TRANSACTION + 1 with these writes in order:
     * token, pid, package, method, int argument and string argument.
     */
    private fun call(binder: IBinder, pid: Int, pkg: String, method: String, i: Int, s: String?) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken("com.meta.box.assist.IMainProcessInterface")
        data.writeInt(pid)
        data.writeString(pkg)
        data.writeString(method)
        data.writeInt(i)
        data.writeString(s)
        // The trailing 0 marks the extras Bundle as absent, as AIDL-generated code reads a
        // parcelable.
        data.writeInt(0)
        binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0)
        // Rewinding the reply and reading its exception header makes any exception written by the
        // binder rethrow here, which fails the test.
        reply.setDataPosition(0)
        reply.readException()
    }

    @Test
    fun adFreeUpdateReachesOnlyTheGamesOwnProcesses() {
        val calls = ArrayList<String>()
        fun process(name: String) = object : OtherProcessInterface.OtherProcessStub() {
            override fun call(method: String, intArg: Int, stringArg: String?, extras: Bundle?) {
                calls.add("$name $method $intArg $stringArg ${extras?.getInt("count")}")
            }
        }
        // Two game processes are registered straight on the hub. The update for com.game.ad
        // reaches only p101, and the one for com.game.none reaches nobody.
        MainProcessHub.CallBackBinder.registerCallback(101, "com.game.ad", process("p101"))
        MainProcessHub.CallBackBinder.registerCallback(102, "com.game.other", process("p102"))
        val extras = Bundle().apply { putInt("count", 2) }
        // p101 receives method, int argument, package string and the extras count unchanged,
        // recorded as "p101 onAdFreeCountUpdateByGame 1 com.game.ad 2".
        AdFreeCountUpdateCoroutine("com.game.ad", "onAdFreeCountUpdateByGame", 1, "com.game.ad", extras).invoke()
        AdFreeCountUpdateCoroutine("com.game.none", "onAdFreeCountUpdateByGame", 1, "com.game.none", extras).invoke()
        assertEquals(listOf("p101 onAdFreeCountUpdateByGame 1 com.game.ad 2"), calls)
    }
}
