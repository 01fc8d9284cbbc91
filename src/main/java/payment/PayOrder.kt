package payment

import android.content.Intent
import lorvorio.LorvoRio

/**
 * A game SDK's pay request made by reflection: sent as the game's own pay-init broadcast, so
 * MetaIntentReceiver hands it to the host, which answers through the pay bridge. The discount
 * price, when given, is the one paid.
 */
fun payOrder(productId: String?, productName: String?, originPrice: Int, discountPrice: Int?) {
    val context = LorvoRio.appContext ?: return
    context.sendBroadcast(
        Intent(LorvoRio.payInitAction)
            .setPackage(context.packageName)
            .putExtra("extra_code", productId)
            .putExtra("extra_name", productName)
            .putExtra("extra_count", "1")
            .putExtra("extra_price", (discountPrice ?: originPrice).toString())
    )
}
