/*
 * Exception subclass carrying only a message, with no cause attached.
 */
package galvalor

class AppException(msg: String) : Exception(msg)
