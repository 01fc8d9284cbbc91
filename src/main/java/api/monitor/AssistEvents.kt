/*
 * Each value pairs an event key with a readable description of what happened.
 */
package api.monitor

import com.meta.pandora.data.entity.Event

/** The assist app's own analytics events. */
object AssistEvents {
    /**
     * These objects are created once, on first access to AssistEvents, and every sender shares
     * them.
     */
    val PRIMARY = Event("primary", "first start-up stage done")
    val SECONDARY = Event("secondary", "second start-up stage done")
    val LAUNCH_TIME = Event("launch_time", "game launch time")
    val GAME_PLAY = Event("game_play", "game played")
    val adCloseEvent = Event("ad_close", "ad page closed")
    val assistActivityEvent = Event("assist_activity", "assist activity action result")
    val assistActivityStopEvent = Event("assist_activity_stop", "assist activity stopped")
    val ballEnd = Event("ball_end", "float ball: end game")
    val ballOutside = Event("ball_outside", "float ball: tapped outside")
    val ballQuit = Event("ball_quit", "float ball: quit game")
    val downloadResultEvent = Event("download_result", "game download result")
    val event = Event("event", "host action result")
    val gameTimeEvent = Event("game_time", "game play time")
    val pageIn = Event("page_in", "page shown")
    val pageOut = Event("page_out", "page left")
    val serviceStartEvent = Event("service_start", "assist service started")
}

/** Params setter for events that go out with everything stored. */
val DefaultEventParams = ParamsCacheSetter
