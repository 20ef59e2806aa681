package com.solralio.printing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.util.Log

class ConnectionPrinter(val context: Context) {

    private val TAG = "ConnectionPrinter"
    private var toPrint = ""

    private fun createExplicitFromImplicitIntent(
        context: Context,
        implicitIntent: Intent
    ): Intent? {
        // Retrieve all services that can match the given intent
        val pm: PackageManager = context.getPackageManager()
        val resolveInfo: List<ResolveInfo> = pm.queryIntentServices(implicitIntent, 0)


        // Make sure only one match was found
        if (resolveInfo.size != 1) {
            Log.e(
                TAG, "createExplicitFromImplicitIntent: Could not find service for intent with action "
                        + implicitIntent.action + "."
            )
            return null
        }

        // Get component info and create ComponentName
        val serviceInfo: ResolveInfo = resolveInfo.get(0)
        val packageName: String = serviceInfo.serviceInfo.packageName
        val className: String = serviceInfo.serviceInfo.name
        val component = ComponentName(packageName, className)


        // Create a new intent. Use the old one for extras and such reuse
        val explicitIntent = Intent(implicitIntent)


        // Set the component to be explicit
        explicitIntent.setComponent(component)


        return explicitIntent
    }
}
