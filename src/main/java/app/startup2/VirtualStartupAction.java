package app.startup2;

import continuation.Continuation;
import core.ResultKt;
import core.Unit;
import coroutine.ArityLambda;
import coroutine.Metadata;
import function.BinaryFunction;
import intrinsics.CoroutineState;
import brilaria.delegate.KernelHolder;
import scope.CoroutineContextProvider;

/**
 * Startup step that starts the kernel held by KernelHolder. It captures no state, so invoke and
 * create both build a fresh instance from the completion alone.
 */
@Metadata(c = "com.meta.box.assist.app.StartupProjectKt$virtualStartup$1", f = "StartupProject.kt", l = {}, m = "invokeSuspend")
public final class VirtualStartupAction extends ArityLambda implements BinaryFunction {

    public VirtualStartupAction(Continuation<? super VirtualStartupAction> completion) {
        super(2, (Continuation) completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineContextProvider coroutineScope = (CoroutineContextProvider) scope;
        Continuation continuation = (Continuation) completion;
        return new VirtualStartupAction(continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new VirtualStartupAction((Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineState suspended = CoroutineState.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        // Runs synchronously, so the step completes with Unit without suspending.
        KernelHolder.instance.start();
        return Unit.INSTANCE;
    }
}
