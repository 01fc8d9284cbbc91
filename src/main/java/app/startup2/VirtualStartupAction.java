/*
 * Coroutine body that starts the object held in KernelHolder.instance. It keeps no state of its
 * own. invoke builds a fresh instance with the given completion and runs the body immediately,
 * without going through create, and the body returns Unit without suspending.
 */
package app.startup2;

import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import brilaria.delegate.KernelHolder;
import kotlinx.coroutines.CoroutineScope;

@DebugMetadata(c = "com.meta.box.assist.app.StartupProjectKt$virtualStartup$1", f = "StartupProject.kt", l = {}, m = "invokeSuspend")
public final class VirtualStartupAction extends SuspendLambda implements Function2<Object, Object, Object> {

    public VirtualStartupAction(Continuation<? super VirtualStartupAction> completion) {
        super(2, (Continuation) completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        Continuation continuation = (Continuation) completion;
        // Only the completion reaches the new instance; the scope is cast but not used.
        return new VirtualStartupAction(continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new VirtualStartupAction((Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        // The shared static instance is read at call time, so it must be set before this action
        // runs; a null would throw here.
        KernelHolder.instance.start();
        return Unit.INSTANCE;
    }
}
