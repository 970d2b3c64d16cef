/*
 * Stand-in for the mobile ads SDK (com.google.android.gms.ads), which is not rebuilt here: only the members
 * the app calls. The banner is a plain placeholder; initialisation completes at once, on the main thread.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val message: String)

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}

class RequestConfiguration {
    class Builder {
        fun setTestDeviceIds(testDeviceIds: List<String>) = this
        fun build() = RequestConfiguration()
    }
}

object MobileAds {
    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {}

    @JvmStatic
    fun initialize(context: Context, listener: () -> Unit) {
        Handler(Looper.getMainLooper()).post(listener)
    }
}

/** A banner: a grey bar that reads "Advertisement" once an ad is loaded. */
class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER
    }

    /**
     * Sets its text at once, with no request and no load callbacks, while the SDK loads ads
     * asynchronously.
     */
    fun loadAd(request: AdRequest) {
        text = "Advertisement"
    }
}
