/*
 * Message plus wrapped cause, or message alone; the Int is not kept.
 */
package galvalor

class AppWrapException: Exception {
    constructor(msg: String, e: Exception): super(msg, e)
    constructor(msg: String, variant: Int): super(msg)
}
