/*
 * Runs NetInstaller's hooks inside a real ranged zip download from the loopback server and checks
 * what they leave on disk. setUp installs a StatFs report and a counting dex optimizer, which
 * tearDown removes again. der and pkcs7 build a minimal signature block, and install wires every
 * installer hook into one download and waits for it to end. The first test covers an ordinary
 * package; the second covers one named in the downloaded full-lib blacklist.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.DownloaderFactory;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.RangeServerAccess;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.TestZips;
import com.meta.p4n.a3.p4n_c2e_s4w.h4r.Blacklist;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces.IDexOptimizer;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils.ClassesDex;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Install preparation from a zip download (ABI choice, libs with lib.uzi, dex output
 * record, signature) and the full-lib blacklist fetched from a server list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetInstallerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final AtomicInteger dex2oatCalls = new AtomicInteger();

    @Before
    public void setUp() {
        // Registers a million blocks in total, free and available for the data directory, so
        // StatFs queries there report ample room during the install.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000);
        // Test double for the engine's optimizer: it writes the oat output it is asked for.
        ClassesDex.setDexOptimizer(new IDexOptimizer() {
            @Override
            public boolean dex2oat(String apk, String out, boolean readable) {
                // The count lets the test assert the optimizer was reached. The file written at
                // out holds the apk's length as text, so it exists after each successful call; an
                // I/O failure returns false.
                dex2oatCalls.incrementAndGet();
                try {
                    Files.write(new File(out).toPath(), ("oat of " + new File(apk).length()).getBytes());
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }

            @Override
            public String appendPackageForXRedirectIO(String pkg, String path) {
                // Returns the path unchanged, so no package-specific redirect is applied.
                return path;
            }

            @Override
            public void disableLocalDex2OatRedirect() {
            }
        });
    }

    @After
    public void tearDown() {
        // The optimizer is static state of ClassesDex; clearing it keeps this double out of other
        // test classes.
        ClassesDex.setDexOptimizer(null);
    }

    /**
     * Encodes one DER element: the tag, then the length, then the parts joined together. A length
     * under 128 takes one byte. Longer ones use 0x82 and two big-endian bytes, so a 200-byte body
     * gets 0x82 0x00 0xC8; this two-byte form covers lengths up to 65535.
     */
    static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.write(p, 0, p.length);
        byte[] b = body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (b.length < 128) {
            out.write(b.length);
        } else {
            out.write(0x82);
            out.write(b.length >> 8);
            out.write(b.length & 0xff);
        }
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    /**
     * A PKCS#7 SignedData shell whose first certificate is cert.
     */
    static byte[] pkcs7(byte[] cert) {
        // Already a complete element with its own tag and length, so it goes into the outer
        // sequence as it is.
        byte[] oid = {6, 9, 42, (byte) 134, 72, (byte) 134, (byte) 247, 13, 1, 7, 2};
        // Holds a version, an empty digest-algorithm set, a content info, the certificate under
        // context tag 0 and an empty signer-info set; only the certificate carries data.
        byte[] signed = der(0x30, new byte[]{2, 1, 1}, der(0x31), der(0x30, new byte[]{6, 9, 42, (byte) 134, 72, (byte) 134, (byte) 247, 13, 1, 7, 1}), der(0xa0, cert), der(0x31));
        return der(0x30, oid, der(0xa0, signed));
    }

    File install(String url, String pkg, File appDir, NetInstaller installer) throws Exception {
        installer.setBaseApkDir(appDir).setPackageName(pkg);
        // 64 KiB segments fetched by three threads split the roughly 750 KB zip into many ranges
        // that arrive concurrently while the installer's hooks run.
        RangeServerAccess.download(c -> DownloaderFactory.newDownloadZipTaskBuilder().url(url).saveFile(installer.getBaseApk()).segSize(65536).threadCount(3)
                .addZipPreChunkFilter(installer::addZipPreChunkFilter)
                .whenZipPreChunkComplete(installer::whenZipPreChunkComplete)
                .addZipChunkPriority(installer::addZipChunkPriority)
                .addZipRebuildFilter(installer::addZipRebuildFilter)
                .onRebuildComplete(installer::onRebuildComplete)
                .whenFinalCheck(() -> {
                    try {
                        // Exceptions from forceCheck are rethrown unchecked, so a failed final
                        // check propagates out of the callback.
                        installer.forceCheck();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                })
                .whenComplete(c).build());
        return installer.getBaseApk();
    }

    @Test
    public void preparesLibsDexAndSignatureForDeviceAbi() throws Exception {
        // Robolectric's first supported ABI. The arm64 lib is moved under this name, so the test
        // holds for whatever ABI the runner reports.
        String abi = Build.SUPPORTED_ABIS[0];
        Map<String, byte[]> entries = TestZips.apkEntries(11);
        byte[] so = entries.remove("lib/arm64-v8a/libgame.so");
        entries.remove("lib/x86_64/libgame.so");
        entries.put("lib/" + abi + "/libgame.so", so);
        // An all-zero lib under an ABI other than the device's; it must not be extracted.
        entries.put("lib/mips/libother.so", new byte[90_000]);
        // A nested SEQUENCE; getSig()[0] must give back exactly these bytes.
        byte[] cert = der(0x30, der(0x30, "test certificate".getBytes()));
        entries.put("META-INF/CERT.RSA", pkcs7(cert));
        byte[] zip = TestZips.zip(entries);
        File appDir = new File(tmp.getRoot(), "virtual/data/app");
        NetInstaller installer = new NetInstaller();
        try (AutoCloseable s = RangeServerAccess.start(zip)) {
            install(RangeServerAccess.url(s, "game.apk"), "com.test.game", appDir, installer);
        }
        File lib = new File(appDir, "com.test.game/lib");
        // Libs land flat in the package's lib directory, with no ABI folder.
        assertArrayEquals(so, Files.readAllBytes(new File(lib, "libgame.so").toPath()));
        assertFalse(new File(lib, "libother.so").exists());
        assertTrue(new File(lib, "lib.uzi").isFile());
        assertFalse(installer.isFullLib());
        assertArrayEquals(cert, installer.getSig()[0].toByteArray());
        assertTrue(dex2oatCalls.get() >= 1);
        File opt = new File(tmp.getRoot(), "virtual/opt");
        // The .opi record sits under virtual/opt, beside the data directory that holds the app
        // dir. Its name is the format filled in with the package name.
        assertTrue(new File(opt, String.format(ClassesDex.getOptNameFormat(), "com.test.game") + ".opi").isFile());
        // The base APK keeps the full zip's size after the rebuild.
        assertEquals(zip.length, installer.getBaseApk().length());
    }

    @Test
    public void blacklistedPackageDownloadsFullLib() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] list = "com.listed.one\ncom.listed.two\n".getBytes();
        try (AutoCloseable s = RangeServerAccess.start(list)) {
            Blacklist.download(app, RangeServerAccess.url(s, "fullLib.list"));
        }
        assertTrue(Blacklist.FullLib.is("com.listed.one"));
        assertTrue(Blacklist.FullLib.is("com.listed.two"));
        assertFalse(Blacklist.FullLib.is("com.other"));

        Map<String, byte[]> entries = TestZips.apkEntries(12);
        byte[] zip = TestZips.zip(entries);
        NetInstaller installer = new NetInstaller();
        File apk;
        try (AutoCloseable s = RangeServerAccess.start(zip)) {
            // com.listed.two is on the list just downloaded, so the installer takes the full-lib
            // path for it.
            apk = install(RangeServerAccess.url(s, "game.apk"), "com.listed.two", new File(tmp.getRoot(), "app"), installer);
        }
        assertTrue(installer.isFullLib());
        // In full-lib mode the saved APK is byte-identical to the served zip.
        assertArrayEquals(zip, Files.readAllBytes(apk.toPath()));
    }
}
