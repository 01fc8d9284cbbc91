/*
 * Coroutine body that recursively deletes the host application's cache directory and logs the
 * outcome. It collects three values for a debug line tagged deleteVACacheFile: the directory,
 * whether it existed before deletion, and whether deletion succeeded. An error thrown during
 * deletion is caught and turned into a Result failure, which the log shows as false.
 */
package app.startup2;

import kotlin.coroutines.Continuation;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import host.AppHost;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import app.net.Logger;
import kotlinx.coroutines.CoroutineScope;

import java.io.File;

@DebugMetadata(c = "com.meta.box.assist.app.StartupProjectKt$deleteVACacheFile$1", f = "StartupProject.kt", l = {}, m = "invokeSuspend")
public final class DeleteVaCacheAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AppHost host;

    public DeleteVaCacheAction(AppHost host, Continuation<? super DeleteVaCacheAction> completion) {
        super(2, (Continuation) completion);
        this.host = host;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((DeleteVaCacheAction) (Object) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new DeleteVaCacheAction(host, (Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        File cacheDir = host.getApplication().getCacheDir();
        Logger.Tree log = Logger.logger;
        // The tagged tree replaces the default logger fetched just above, and only the tagged one
        // writes the message.
        log = Logger.tag("deleteVACacheFile");
        Object[] args = new Object[3];
        args[0] = cacheDir;
        // Existence is recorded before the delete runs. Reading it afterwards would report false
        // after every successful delete.
        args[1] = cacheDir.exists();
        Object value;
        try {
            // Returns false when part of the tree could not be removed, and that Boolean is logged
            // unchanged. For example, one undeletable file gives success:false with no exception.
            value = FilesKt.deleteRecursively(cacheDir);
        } catch (Throwable e) {
            value = ResultKt.createFailure(e);
        }
        Boolean success = Boolean.FALSE;
        // A failed deletion is reported as false
        args[2] = (value instanceof Result.Failure) ? success : value;
        log.debug("delete file:%s exists:%s, success:%s", args);
        return Unit.INSTANCE;
    }
}
