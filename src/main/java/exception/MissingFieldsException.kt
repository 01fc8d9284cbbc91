/*
 * Serialization error carrying the names of the required fields that are absent.
 */
package exception

import kotlinx.serialization.SerializationException

public class MissingFieldsException(
    public val missingFields: List<String>,
    message: String?,
    cause: MissingFieldsException?
) : SerializationException(message, cause)
