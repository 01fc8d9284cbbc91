/*
 * Coroutine body that acts only when RomUtils reports the EMUI ROM type. On that ROM it sets a
 * static USE_CACHE field of ActivityThread to false, disables a platform API cache and installs
 * CacheManagerProxy. The reflection relies on static state shared in ReflectHelper: a receiver and
 * method for an exemption call, and a lazily loaded ActivityThread class. Unlike the other startup
 * actions, invoke builds the new instance directly instead of going through create. On any other
 * ROM it does nothing and returns Unit.
 */
package app.startup2;

import android.common.HwFrameworkFactory;

import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import app.net.Logger;
import kotlinx.coroutines.CoroutineScope;
import app.util2.CacheManagerProxy;
import system.ReflectHelper;
import system.RomUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@DebugMetadata(c = "com.meta.box.assist.app.StartupProjectKt$bugfix$1", f = "StartupProject.kt", l = {}, m = "invokeSuspend")
public final class BugfixAction extends SuspendLambda implements Function2<Object, Object, Object> {

    public BugfixAction(Continuation<? super BugfixAction> completion) {
        super(2, (Continuation) completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        Continuation continuation = (Continuation) completion;
        return new BugfixAction(continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new BugfixAction((Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        // On EMUI, turn off the ActivityThread and Huawei API caches
        if (RomUtils.getRom() == RomUtils.RomType.EMUI) {
            try {
                // The exemption call runs only when ReflectHelper holds both a receiver and a
                // method. Its own failure is ignored, so the reflective steps after it still run.
                String[] values = {"L"};
                Object receiver = ReflectHelper.receiver;
                if (receiver != null) {
                    Method method = ReflectHelper.exemptMethod;
                    if (method != null) {
                        try {
                            method.invoke(receiver, new Object[]{ values });
                        } catch (Throwable e) {
                        }
                    }
                }
                // Loads ActivityThread on first use and caches it. If loading fails, the error is
                // logged and the class stays null, so the getDeclaredField call below throws and
                // the outer catch absorbs it.
                if (ReflectHelper.activityThreadClass == null) {
                    try {
                        ReflectHelper.activityThreadClass = Class.forName("android.app.ActivityThread");
                    } catch (Throwable e) {
                        Logger.logger.error(e);
                    }
                }
                Field declaredField = ReflectHelper.activityThreadClass.getDeclaredField("USE_CACHE");
                declaredField.setAccessible(true);
                // The null receiver treats USE_CACHE as a static field; a non-static field would
                // throw here and be caught below.
                declaredField.set(null, Boolean.FALSE);
                HwFrameworkFactory.getHwApiCacheManagerEx().disableCache();
                CacheManagerProxy.INSTANCE.install();
                Unit unit = Unit.INSTANCE;
            } catch (Throwable e) {
                // Every throwable from the block ends here and is not rethrown, so the action
                // still returns Unit.
                ResultKt.createFailure(e);
            }
        }
        return Unit.INSTANCE;
    }
}
