package app.event

import app.config.ConfigRepository

/** What decides how an event goes out: the remote config and the time of the last good send. */
internal class SendPolicy(val dao: EventStore, val configManager: ConfigRepository) {

    @Volatile
    var lastSendTime: Long = 0L

    enum class SendMode { Save, Block, Send, SendAll }
}
