/*
 * Lists the possible outcomes of a billing availability check, each tied to the string resource
 * whose message explains that outcome to the user, exposed through the public resId field.
 */
package com.lannora.dictroid.billing;

import com.lannora.hanping.app.R;

public enum BillingSupport {
    SUPPORTED(R.string.supported),
    GENERIC_UNSUPPORTED(R.string.please_clear_data_on_play_store_app),
    CONNECTION_ERROR(R.string.please_check_your_internet_connection),
    APK_NOT_RELEASED_ON_ANDROID_MARKET(R.string.apk_not_released_on_android_market),
    SDK_TOO_OLD(R.string.iab_sdk_old_msg),
    MARKET_APP_UNAVAILABLE(R.string.market_not_found),
    MARKET_APP_TOO_OLD(R.string.iab_market_old_msg),
    PAID_APPS_UNAVAILABLE(R.string.iab_unsupported_region_msg), ;

    public final int resId;

    private BillingSupport(int resId) {
        this.resId = resId;
    }
}
