/*
 * Coroutine body that reads the host's build config data once and then keeps watching it. It
 * queries the "buildConfig" key through HostDataProvider with BuildConfigCursorReader. It then
 * hands that result, together with a BuildConfigInit bound to the application, to observeUri under
 * the same key. Each instance that create makes copies the host, and invoke runs the body at once
 * without suspending.
 */
package app.startup2;

import android.app.Application;

import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.jvm.functions.Function2;
import host.AppHost;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import app.host.provider.BuildConfigCursorReader;
import app.host.provider.BuildConfigInit;
import app.host.provider.HostDataProvider;
import kotlinx.coroutines.CoroutineScope;

@DebugMetadata(c = "com.meta.box.assist.app.StartupProjectKt$buildConfigFromHost$1", f = "StartupProject.kt", l = {}, m = "invokeSuspend")
public final class BuildConfigAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AppHost host;

    public BuildConfigAction(AppHost host, Continuation<? super BuildConfigAction> completion) {
        super(2, (Continuation) completion);
        this.host = host;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((BuildConfigAction) (Object) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new BuildConfigAction(host, (Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        HostDataProvider provider = HostDataProvider.INSTANCE;
        Application application = host.getApplication();
        // The query argument is evaluated before observeUri is entered, so the read has finished
        // before observation starts. Both calls must use the same key string to refer to the same
        // entry.
        provider.observeUri(application, "buildConfig", provider.queryWithBlock(application, "buildConfig", BuildConfigCursorReader.INSTANCE), new BuildConfigInit(application));
        return Unit.INSTANCE;
    }
}
