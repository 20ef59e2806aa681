/*
 * Decides whether an app update applies and how it is delivered, then starts it. getUpdate
 * compares the installed version code with the one in MerchantAccount's app data and picks a link.
 * It uses the test link for the super admin, the non-Play-Store link in debug, and otherwise a
 * Sunmi market, Play Store or direct link. The download flag of the result tells launch whether to
 * fetch the APK in-app or hand the link to a viewer.
 */
package com.evvador.datas

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.pm.PackageInfoCompat

import com.evvador.asynctask.DownloadTask
import com.evvador.datas.account.MerchantAccount
import com.evvador.datas.logs.UserLog
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.branono.devicerecognizer.POSDevices

class UpdateLink(var updateLink: String?, var download: Boolean) {

    fun launch(activity: Context) {
        // only for android < 10
        if (download && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            DownloadTask(activity, UPDATE_APK_NAME).execute(updateLink)
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(updateLink)
            activity.startActivity(intent)
        }
    }

    companion object {
        const val TAG = "UpdateLink"

        const val UPDATE_APK_NAME = "update.apk"

        const val PLAY_STORE = "play.google.com"
        const val SUNMI_MARKET = "woyou.market"

        /**
         * Returns null on Pax and LePhone devices, when no newer version exists outside debug, or
         * when reading the package or account data throws.
         */
        fun getUpdate(activity: Context): UpdateLink? {
            if (POSDevices.isPax() || POSDevices.isLePhone()) return null
            try {
                val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                val versionCode = MerchantAccount.getInstance().app.versionCode
                val versionPathSunmi = MerchantAccount.getInstance().app.versionPathSunmi
                val versionPath = MerchantAccount.getInstance().app.versionPath
                val versionPathNoPS = MerchantAccount.getInstance().app.versionPathNoPlayStore
                val availableVersionPathTest = MerchantAccount.getInstance().app.versionTest
                // if superadmin, take normal link if the test link is empty
                try {
                    // The super admin gets the test link with download enabled, even when the
                    // installed version is current. A failure reading the operator is only logged
                    // and falls through to the version check.
                    if (MyApplication.getInstance().userLogManager.loggedOperatorID == UserLog.SUPER_ADMIN_OBJECT.id &&
                            availableVersionPathTest.isNotEmpty()) {
                        return UpdateLink(availableVersionPathTest, true)
                    }
                } catch (e: java.lang.Exception) {
                    Debug.e(TAG, "Exception = " + e.message)
                }

                // For example, installed 41 against account 42 takes the update path. Installed 42
                // against 42 returns null unless Debug.debug is set.
                if (PackageInfoCompat.getLongVersionCode(packageInfo) < versionCode
                    || Debug.debug
                ) {
                    if (Debug.debug) {
                        Debug.d(TAG, "availableVersionPathNoPS = $versionPathNoPS")
                        return UpdateLink(versionPathNoPS, true)
                    } else {
                        // A store link is used only if its path contains the store host. That
                        // means a Sunmi market path on a Sunmi device, or a Play Store path when
                        // the Play Store package is installed. Every other case downloads the
                        // non-Play-Store link directly.
                        return if (POSDevices.isSunmi() && versionPathSunmi.contains(SUNMI_MARKET)) {
                            UpdateLink(versionPathSunmi, false)
                        } else if (Tools.isApplicationInstalled(activity, Tools.PLAY_STORE_PACKAGE) &&
                            versionPath.contains(PLAY_STORE)) {
                            UpdateLink(versionPath, false)
                        } else {
                            UpdateLink(versionPathNoPS, true)
                        }
                    }
                }
            } catch (e: Exception) {
                Debug.e(TAG, "Exception : " + e.message)
            }
            return null
        }
    }
}
