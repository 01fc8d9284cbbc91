package analytics.core

/**
 * The SDK's server addresses in the form JsonUtils.decode reads. All of them point at the server
 * named by the "assist.server" setting (the local server by default); each env and region uses
 * the same paths below it.
 */
internal object LookupTables {
    private val server: String
        get() = System.getProperty("assist.server") ?: "http://127.0.0.1:18080"

    private fun table(path: String): Pair<Number, List<Number>> =
        Pair(0, (server + path).map {
            when (it) {
                't' -> '@'
                '.' -> '$'
                ':' -> '#'
                '/' -> '+'
                else -> it
            }.code
        }.reversed())

    val standardPrimaryDebug get() = table("/pandora")
    val standardPrimarySandbox get() = table("/pandora")
    val standardPrimaryRelease get() = table("/pandora")
    val standardSecondaryDebug get() = table("/log")
    val standardSecondarySandbox get() = table("/log")
    val standardSecondaryRelease get() = table("/log")
    val standardTertiaryDebug get() = table("/rt")
    val standardTertiarySandbox get() = table("/rt")
    val standardTertiaryRelease get() = table("/rt")
    val sandboxPrimaryDebug get() = table("/pandora")
    val sandboxPrimarySandbox get() = table("/pandora")
    val sandboxPrimaryRelease get() = table("/pandora")
    val sandboxSecondaryDebug get() = table("/log")
    val sandboxSecondarySandbox get() = table("/log")
    val sandboxSecondaryRelease get() = table("/log")
    val sandboxTertiaryDebug get() = table("/rt")
    val sandboxTertiarySandbox get() = table("/rt")
    val sandboxTertiaryRelease get() = table("/rt")
    val overseasPrimaryDebug get() = table("/pandora")
    val overseasSecondaryDebug get() = table("/log")
    val overseasTertiaryDebug get() = table("/rt")
}
