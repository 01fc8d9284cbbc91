package plugin

/**
 * This function object starts brilaRia wherever a () -> Unit callback is expected.
 */
object BrilaRiaStarter : () -> Unit {
    override fun invoke() {
        AppInfo.brilaRia.start()
    }
}
