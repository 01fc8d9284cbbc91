package app.assist.thread

import android.os.Handler

/** Holds the main-thread handler MainHandlerFactory makes. */
class MainHandler(val handler: Handler)
