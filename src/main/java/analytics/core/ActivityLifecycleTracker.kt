package analytics.core

import app.net.AppLifecycleTracker

/** The foreground/background tracker the initializer registers. */
class ActivityLifecycleTracker : AppLifecycleTracker()
