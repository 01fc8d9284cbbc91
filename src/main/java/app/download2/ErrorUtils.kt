package app.download2

object ErrorUtils {
    /**
     * Hands [t] and then each cause in turn to [pred] until it returns false or the chain ends.
     */
    @JvmStatic
    fun ensureBytes(t: Throwable, pred: (Throwable) -> Boolean) {
        var cur: Throwable? = t
        while (cur != null && pred(cur)) {
            cur = cur.cause
        }
    }
}
