package activity

/** A dispatcher slot of the given kind (0, 1 or 2); it keeps the base class's no-op hooks. */
class SimpleLifecycle(val kind: Int) : ActivityLifecycleBase()
