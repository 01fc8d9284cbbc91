/*
 * Holds one Lazy per delegate factory; each value is built by invoking its factory on the first
 * read of value and then reused, so all callers share one delegate instance per provider.
 */
package brilaria.delegate

object MetaDelegates {
    val brilaRiaProvider = lazy {
        BrilaRiaFactory()
    }
    val installManagerProvider = lazy {
        InstallManagerFactory()
    }

    init {
        // 仅创建，不保存
        lazy { LoggerFactory() }
    }

    val serviceProvider = lazy {
        ServiceFactory()
    }
    val processProvider = lazy {
        ProcessFactory()
    }
    val sandboxProvider = lazy {
        SandboxFactory()
    }
    val activityDelegateProvider = lazy {
        ActivityManagerFactory()
    }
    val componentProvider = lazy {
        ComponentFactory()
    }
}
