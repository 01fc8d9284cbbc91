package velraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.UnzipLibSoException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ZipRebuildCallbackException;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.NetInstaller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * The velraro checks pick the install step that failed out of a cause chain; each ErrorCode has
 * its own value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorChecksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Walks the cause chain while the check answers true, as the error mapping does.
     */
    static boolean matches(Throwable e, Function1<Throwable, Boolean> check) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (!check.invoke(t)) return true;
        }
        return false;
    }

    @Test
    public void brokenLibZipIsReportedAsUnzipLibSoError() throws Exception {
        NetInstaller installer = new NetInstaller();
        File appDir = tmp.newFolder("app");
        installer.setBaseApkDir(appDir).setPackageName("com.bad.libs");
        File libSo = new File(appDir, "com.bad.libs/libSo.zip");
        libSo.getParentFile().mkdirs();
        Files.write(libSo.toPath(), "not a zip".getBytes());
        Throwable thrown = null;
        try {
            installer.onRebuildComplete(libSo);
        } catch (Exception e) {
            thrown = new ZipRebuildCallbackException(e, 4L);
        }
        assertTrue(thrown != null && thrown.getCause() instanceof UnzipLibSoException);
        assertTrue(matches(thrown, new UnzipLibSoCheck(new Ref.BooleanRef())));
        assertFalse(matches(thrown, new FinalUnzipLibSoCheck(new Ref.BooleanRef())));
        assertFalse(matches(thrown, new Dex2OatExceptionCheck(new Ref.BooleanRef())));
        assertFalse(matches(thrown, new NetExceptionCheck(new Ref.BooleanRef())));
        assertFalse(libSo.exists());
    }

    @Test
    public void errorCodesAreDistinct() {
        Set<Long> seen = new HashSet<>();
        for (ErrorCode c : ErrorCode.values()) assertTrue(c.name(), seen.add(ErrorCodeKt.codeValue(c)));
        assertEquals(400001L, ErrorCodeKt.codeValue(ErrorCode.CODE_VIRTUAL_INSTALL_ERROR));
    }
}
