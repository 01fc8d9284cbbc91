package app.dispatch

/** The SDK's monitor handler under the name the initializer gives it. */
internal typealias EventDispatcher = monitor.MonitorHandler
