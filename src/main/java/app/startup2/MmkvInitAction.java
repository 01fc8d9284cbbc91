/*
 * Coroutine body that initializes the MMKV key-value store with the host's application as context.
 * invoke makes a new instance through create, which copies the host, and runs the body at once.
 * There is no suspension point, so the work completes within that call and returns Unit.
 */
package app.startup2;

import com.tencent.mmkv.MMKV;

import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.jvm.functions.Function2;
import host.AppHost;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.CoroutineScope;

@DebugMetadata(c = "com.meta.box.assist.app.StartupProjectKt$mmkv$1", f = "StartupProject.kt", l = {}, m = "invokeSuspend")
public final class MmkvInitAction extends SuspendLambda implements Function2<Object, Object, Object> {

    public final AppHost host;

    public MmkvInitAction(AppHost host, Continuation<? super MmkvInitAction> completion) {
        super(2, (Continuation) completion);
        this.host = host;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((MmkvInitAction) (Object) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new MmkvInitAction(host, (Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        // MMKV requires initialize before any of its instances are opened, so code that uses MMKV
        // depends on this action having run first.
        MMKV.initialize(host.getApplication());
        return Unit.INSTANCE;
    }
}
