/*
 * Another message-only Exception subclass; it adds no fields or behaviour.
 */
package galvalor

class AppStateException(msg: String): Exception(msg)
