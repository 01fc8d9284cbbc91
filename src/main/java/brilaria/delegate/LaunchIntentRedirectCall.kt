/*
 * Gets user 0's launch intent via GameInstallHelper, adds businessType as the gameBusinessType
 * extra, then starts it through the activity delegate cached in MetaDelegates.
 */
package brilaria.delegate

class LaunchIntentRedirectCall(val packageName: String, val businessType: String) : () -> Any {
    private val userId: Int = 0

    override fun invoke(): Any {
        val userId = this.userId
        // A null intent skips putExtra and is still passed to startActivity.
        val intent =
            GameInstallHelper.getLaunchIntent(userId, packageName)?.apply {
                putExtra("gameBusinessType", businessType)
            }
        return (MetaDelegates.activityDelegateProvider.value as ActivityManagerApi).startActivity(intent, userId)
    }
}
