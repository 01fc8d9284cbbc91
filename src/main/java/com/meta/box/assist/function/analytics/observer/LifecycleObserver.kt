/*
 * Sends page-in and page-out analytics events for a fragment's page. On pause it reports play
 * time, measured from the latest resume.
 */
package com.meta.box.assist.function.analytics.observer

import analytics.core.Pandora2
import androidx.fragment.app.Fragment
import api.monitor.AssistEvents

class LifecycleObserver(fragment: Fragment, private val pageName: String) :
    androidx.lifecycle.LifecycleObserver {
    private var resumeTime = 0L

    init {
        // Registers the observer at construction, so no separate setup call is needed.
        fragment.lifecycle.addObserver(this)
    }

    @androidx.lifecycle.OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        val params = mapOf(
            "playtime" to (System.currentTimeMillis() - resumeTime),
            "pagename" to pageName,
        )
        Pandora2.createEventRecord(AssistEvents.pageOut).put(params).send()
    }

    @androidx.lifecycle.OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // Stored before pause reads it. For example, a resume at 1000 and a pause at 4000 report a
        // playtime of 3000 ms.
        resumeTime = System.currentTimeMillis()
        val params = mapOf("pageName" to pageName)
        Pandora2.createEventRecord(AssistEvents.pageIn).put(params).send()
    }
}
