/*
 * Coroutine body that registers an account observer on the host's application through
 * HostDataProvider, passing the flag true. Invoking it with a scope and a completion makes a fresh
 * copy through create, which carries over the same host, and runs invokeSuspend on that copy at
 * once. The body has no suspension point, so it finishes within that one call and returns Unit.
 */
package app.startup2;

import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.jvm.functions.Function2;
import host.AppHost;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import app.host.provider.HostDataProvider;
import kotlinx.coroutines.CoroutineScope;

@DebugMetadata(c = "com.meta.box.assist.app.StartupProjectKt$accountFromHost$1", f = "StartupProject.kt", l = {}, m = "invokeSuspend")
public final class AccountInitAction extends SuspendLambda implements Function2<Object, Object, Object> {

    public final AppHost host;

    public AccountInitAction(AppHost host, Continuation<? super AccountInitAction> completion) {
        super(2, (Continuation) completion);
        this.host = host;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // The scope argument is only cast; the completion alone reaches the new instance.
        return ((AccountInitAction) (Object) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new AccountInitAction(host, (Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        HostDataProvider provider = HostDataProvider.INSTANCE;
        // A failure passed in as the result is rethrown before this point, so the observer is
        // registered only on a normal start.
        provider.registerAccountObserver(host.getApplication(), true);
        return Unit.INSTANCE;
    }
}
