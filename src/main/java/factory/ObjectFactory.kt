package factory

/** Makes the empty map CoreUtils hands out. */
interface ObjectFactory {
    fun createMap(): Any
}
