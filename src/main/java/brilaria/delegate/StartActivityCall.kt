/*
 * Forwards a possibly null intent and a user id to MActivityManager.startActivity, returning its
 * Int.
 */
package brilaria.delegate

import android.content.Intent
import core.client.MActivityManager

class StartActivityCall(val intent: Intent?, val userId: Int) : () -> Int {
    override fun invoke() = MActivityManager.get().startActivity(intent, userId)
}
