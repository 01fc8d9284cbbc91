package assist

/**
 * Each invoke builds a new callback bound to the same AssistInit.
 */
class DownloadCallbackProvider(private val assistInit: AssistInit) :
    Function0<AssistDownloadCallback2> {
    override fun invoke(): AssistDownloadCallback2 {
        return AssistDownloadCallback2(assistInit)
    }
}
