/*
 * Builds an AdFreeFragment whose arguments hold the given SKU details under the key the fragment
 * reads its prices from; a null list leaves every price label empty.
 */
@file:JvmName("AdFreeFragmentKt")

package travel.opas.client.ui.ad_free

import android.os.Bundle
import org.tellevik.framework.purchase.billing.GooglePlaySkuDetails

fun createAdFreeFragment(skuDetails: ArrayList<GooglePlaySkuDetails>?): AdFreeFragment =
    AdFreeFragment().apply {
        arguments = Bundle().apply { putParcelableArrayList("sku_details", skuDetails) }
    }
