package com.evvador.utility

import android.content.Context
import android.util.Log

/**
 * Records usage events: a name within a category, e.g. "log_out" in "button". No analytics
 * service is linked into the app, so each event is written to the system log with the
 * application it comes from.
 */
object AnalyticsManager {

    private const val TAG = "AnalyticsManager"

    private var appName: String? = null

    /**
     * Called once the home screen is up. An event recorded before that initializes on the fly.
     */
    fun initialize(ctx: Context) {
        appName = ctx.applicationContext.packageName
    }

    fun addCustomAnalytic(ctx: Context, name: String, category: String) {
        if (appName == null)
            initialize(ctx)
        Log.i(TAG, "$appName: $category / $name")
    }
}
