/*
 * A bare background service that logs its lifecycle and reports a start event to Pandora2 each
 * time it is created. START_STICKY asks the system to recreate it after it is killed, and onBind
 * returns a fresh plain Binder with no interface.
 */
package com.meta.box.assist.function.bridge

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import analytics.core.Pandora2
import app.net.Logger
import api.monitor.AssistEvents

class AssistService : Service() {

    override fun onCreate() {
        super.onCreate()
        Logger.log("AssistService onCreate()")
        // Sent once per creation, so each restart after a kill reports again.
        Pandora2.createEventRecord(AssistEvents.serviceStartEvent).send()
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.log("AssistService onDestroy()")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.log("AssistService onStartCommand()")
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        Logger.log("AssistService onBind()")
        return Binder()
    }

}
