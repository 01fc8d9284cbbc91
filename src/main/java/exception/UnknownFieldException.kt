/*
 * Serialization error for an unknown field. The Int constructor puts the field index into the
 * message.
 */
package exception

import kotlinx.serialization.SerializationException

public open class UnknownFieldException(message: String?) : SerializationException(message) {
    public constructor(index: Int) : this("An unknown field for index $index")
}
