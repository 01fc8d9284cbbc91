package app.startup2;

import continuation.Continuation;
import core.ResultKt;
import core.Unit;
import coroutine.ArityLambda;
import coroutine.Metadata;
import function.BinaryFunction;
import host.AppHost;
import intrinsics.CoroutineState;
import app.host.provider.HostDataProvider;
import scope.CoroutineContextProvider;

/**
 * Startup step that registers an account observer on the host application. It never suspends, and
 * each run uses a fresh instance built by create.
 */
@Metadata(c = "com.meta.box.assist.app.StartupProjectKt$accountFromHost$1", f = "StartupProject.kt", l = {}, m = "invokeSuspend")
public final class AccountInitAction extends ArityLambda implements BinaryFunction {

    public final AppHost host;

    public AccountInitAction(AppHost host, Continuation<? super AccountInitAction> completion) {
        super(2, (Continuation) completion);
        this.host = host;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // create copies host into a new instance, which then runs with Unit as its resumed value.
        return ((AccountInitAction) (Object) create((CoroutineContextProvider) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new AccountInitAction(host, (Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineState suspended = CoroutineState.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        HostDataProvider provider = HostDataProvider.INSTANCE;
        HostDataProvider.registerAccountObserver(host.getApplication(), true);
        return Unit.INSTANCE;
    }
}
