package app.startup2;

import com.tencent.mmkv.MMKV;

import continuation.Continuation;
import core.ResultKt;
import core.Unit;
import coroutine.ArityLambda;
import coroutine.Metadata;
import function.BinaryFunction;
import host.AppHost;
import intrinsics.CoroutineState;
import scope.CoroutineContextProvider;

/**
 * Startup step that initializes MMKV with the host application. MMKV must be initialized before
 * any instance is opened, so steps that use it have to run after this one.
 */
@Metadata(c = "com.meta.box.assist.app.StartupProjectKt$mmkv$1", f = "StartupProject.kt", l = {}, m = "invokeSuspend")
public final class MmkvInitAction extends ArityLambda implements BinaryFunction {

    public final AppHost host;

    public MmkvInitAction(AppHost host, Continuation<? super MmkvInitAction> completion) {
        super(2, (Continuation) completion);
        this.host = host;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((MmkvInitAction) (Object) create((CoroutineContextProvider) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new MmkvInitAction(host, (Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineState suspended = CoroutineState.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        MMKV.initialize(host.getApplication());
        return Unit.INSTANCE;
    }
}
