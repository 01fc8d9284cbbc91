package app.ktx

/** A lazy value without synchronisation, for values read from one thread or safe to build twice. */
fun <T> lazyFast(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
