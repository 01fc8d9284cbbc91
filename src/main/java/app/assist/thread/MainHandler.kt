/*
 * Wraps an Android Handler so it can be passed as one type.
 */
package app.assist.thread

import android.os.Handler

class MainHandler(val handler: Handler)
