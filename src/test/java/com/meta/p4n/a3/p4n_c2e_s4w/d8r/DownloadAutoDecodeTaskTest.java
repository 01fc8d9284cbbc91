/*
 * Checks that the auto-decode task builder turns an encoded source back into the plain bytes,
 * first against the loopback RangeServer and then from a file: URL holding the same encoded bytes.
 * The download helper passes a builder factory to RangeServerAccess.download, which supplies the
 * completion callback for whenComplete. Both runs compare the saved file byte for byte with the
 * plain input.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/**
 * A plain file with a key trailer is XOR-decoded while it downloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadAutoDecodeTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freeSpace() {
        // Registers the data directory with one million blocks, all free and available, so StatFs
        // lookups made under Robolectric during the download report non-zero space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000);
    }

    void download(String url, File save) throws Exception {
        RangeServerAccess.download(c -> new DownloadAutoDecodeTaskBuilder().url(url).saveFile(save).segSize(65536).threadCount(3)
                .whenComplete(c).build());
    }

    @Test
    public void encodedFileIsDecodedOverHttpAndFileUrl() throws Exception {
        byte[] plain = DownloadTaskTest.randomBytes(700_000, 4);
        byte[] enc = TestZips.encode(plain, 5);
        // The server is closed before the file: run, so the second download can only read from the
        // local copy.
        try (RangeServer s = new RangeServer(enc, true)) {
            File out = new File(tmp.getRoot(), "http.bin");
            download(s.url("x.bin"), out);
            assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
        }
        File src = tmp.newFile("x.enc");
        Files.write(src.toPath(), enc);
        File out = new File(tmp.getRoot(), "file.bin");
        download("file:" + src.getAbsolutePath(), out);
        assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
    }
}
