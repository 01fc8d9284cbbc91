package app.assist.ipc

import android.net.Uri
import android.os.IBinder
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.os.Parcel
import android.os.Environment
import org.robolectric.shadows.ShadowStatFs
import com.meta.box.assist.function.bridge.AssistProvider
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.TestZips
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment

/** The host's side of the IAssistService calls, and the game files it serves. */
object HostCalls {
    /** The IAssistService binder as the host (installed first) gets it: AssistProvider "getClient". */
    fun client(): IBinder {
        val app = RuntimeEnvironment.getApplication()
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 shl 20, 1 shl 20, 1 shl 20)
        return app.contentResolver.call(Uri.parse("content://com.meta.box.assist64.provider.assist"), "getClient", null, null)!!
            .getBinder("metaapp_assist_binder_key")!!
    }

    /** After a test: the next test's app starts its own Koin and binder (both are process-wide). */
    fun reset() {
        stopKoin()
        AssistProvider.binder = null
    }

    /** Waits up to 20 s, the main looper's clock moving on with it. */
    fun await(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        return condition()
    }

    /** One transaction as the host's proxy writes it; returns the reply after writeNoException. */
    fun IBinder.call(code: Int, write: Parcel.() -> Unit): Parcel {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken("com.meta.box.assist.library.service.IAssistService")
        data.write()
        data.setDataPosition(0)
        check(transact(code, data, reply, 0))
        reply.setDataPosition(0)
        reply.readException()
        return reply
    }

    /**
     * A small APK (TestZips) with a binary manifest (aapt's, package com.test.game, versionCode 3) renamed to
     * [pkg] (13 characters), and a META-INF/CERT.RSA PKCS#7 block holding one certificate.
     */
    fun apk(pkg: String, seed: Long = 7): ByteArray {
        val manifest = javaClass.getResourceAsStream("AndroidManifest.xml")!!.readBytes()
        val name = "com.test.game".toByteArray(Charsets.UTF_16LE)
        val at = (0..manifest.size - name.size).first { i -> name.indices.all { manifest[i + it] == name[it] } }
        pkg.toByteArray(Charsets.UTF_16LE).copyInto(manifest, at)
        val cert = byteArrayOf(0x30, 0x03, 0x02, 0x01, 0x07)
        val signedData = byteArrayOf(0x02, 0x01, 0x01, 0x31, 0x00, 0x30, 0x00, 0xA0.toByte(), 0x05) + cert
        val block = byteArrayOf(0x30, 0x15, 0x06, 0x01, 0x2A, 0xA0.toByte(), 0x10, 0x30, 0x0E) + signedData
        return TestZips.zip(TestZips.apkEntries(seed).also { it["AndroidManifest.xml"] = manifest; it["META-INF/CERT.RSA"] = block })
    }
}
