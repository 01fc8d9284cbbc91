package app.startup2;

import continuation.Continuation;
import core.Result2;
import core.ResultKt;
import core.Unit;
import coroutine.ArityLambda;
import coroutine.Metadata;
import files.FileUtils;
import function.BinaryFunction;
import host.AppHost;
import intrinsics.CoroutineState;
import app.net.Logger;
import scope.CoroutineContextProvider;

import java.io.File;

/**
 * Startup step that deletes the application's cache directory recursively. It logs the path,
 * whether the directory existed beforehand, and the outcome.
 */
@Metadata(c = "com.meta.box.assist.app.StartupProjectKt$deleteVACacheFile$1", f = "StartupProject.kt", l = {}, m = "invokeSuspend")
public final class DeleteVaCacheAction extends ArityLambda implements BinaryFunction {
    public final AppHost host;

    public DeleteVaCacheAction(AppHost host, Continuation<? super DeleteVaCacheAction> completion) {
        super(2, (Continuation) completion);
        this.host = host;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((DeleteVaCacheAction) (Object) create((CoroutineContextProvider) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new DeleteVaCacheAction(host, (Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineState suspended = CoroutineState.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        File cacheDir = host.getApplication().getCacheDir();
        Logger.AppLogger log = Logger.logger;
        log.tag("deleteVACacheFile");
        Object[] args = new Object[3];
        args[0] = cacheDir;
        // Captured before deletion, so the log shows the prior state.
        args[1] = cacheDir.exists();
        Object value;
        try {
            value = FileUtils.deleteRecursively(cacheDir);
        } catch (Throwable e) {
            // A thrown error is wrapped instead of propagated, so a failed deletion never aborts
            // startup.
            value = ResultKt.createFailure(e);
        }
        Boolean success = Boolean.FALSE;
        // A failed deletion is reported as false
        args[2] = (value instanceof Result2.Failure) ? success : value;
        log.debug("delete file:%s exists:%s, success:%s", args);
        return Unit.INSTANCE;
    }
}
