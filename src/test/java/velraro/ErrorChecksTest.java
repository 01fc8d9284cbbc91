/*
 * Produces a real lib-unzip failure through NetInstaller and checks which velraro check claims it.
 * matches hands a fresh BooleanRef to the check's constructor, lets ErrorUtils.ensureBytes run the
 * check over the throwable, then reads whether the check set the flag.
 */
package velraro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.UnzipLibSoException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ZipRebuildCallbackException;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.NetInstaller;

import app.download2.ErrorUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Function;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * The velraro checks pick the install step that failed out of a cause chain.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorChecksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs the check over the cause chain as the error mapping does: true when it matched.
     */
    static boolean matches(Throwable e, Function<Ref.BooleanRef, Function1<Throwable, Boolean>> check) {
        Ref.BooleanRef matched = new Ref.BooleanRef();
        ErrorUtils.ensureBytes(e, check.apply(matched));
        // Stays false unless the check sets it while ensureBytes runs it over the chain.
        return matched.element;
    }

    @Test
    public void brokenLibZipIsReportedAsUnzipLibSoError() throws Exception {
        NetInstaller installer = new NetInstaller();
        File appDir = tmp.newFolder("app");
        installer.setBaseApkDir(appDir).setPackageName("com.bad.libs");
        File libSo = new File(appDir, "com.bad.libs/libSo.zip");
        libSo.getParentFile().mkdirs();
        // Not a zip, so unzipping the libs in onRebuildComplete fails.
        Files.write(libSo.toPath(), "not a zip".getBytes());
        Throwable thrown = null;
        try {
            installer.onRebuildComplete(libSo);
        } catch (Exception e) {
            // Wrapping puts the UnzipLibSoException one level down the chain, so a check has to
            // look past the top exception to match.
            thrown = new ZipRebuildCallbackException(e, 4L);
        }
        assertTrue(thrown != null && thrown.getCause() instanceof UnzipLibSoException);
        assertTrue(matches(thrown, UnzipLibSoCheck::new));
        // Only the plain unzip check matches; the final-unzip, dex2oat and network checks must
        // not.
        assertFalse(matches(thrown, FinalUnzipLibSoCheck::new));
        assertFalse(matches(thrown, Dex2OatExceptionCheck::new));
        assertFalse(matches(thrown, NetExceptionCheck::new));
        // The archive that failed to unzip is deleted.
        assertFalse(libSo.exists());
    }
}
