/*
 * Fetches one asset by reference from the remote API while a progress dialog is on screen, then
 * reports the first match to the subclass. execute() starts the request, and both the API success
 * and error paths go through onPostExecute, which closes the dialog and picks the callback.
 */
package com.evvador.asynctask.assets

import android.content.Context

import com.evvador.R
import com.evvador.datas.Asset
import com.evvador.dialogs.ProgressDialog
import com.evvador.http.api.ApiFulleApps
import com.evvador.http.api.ApiFulleAppsAsyncTask
import com.evvador.utility.Debug

import org.json.JSONException
import org.json.JSONObject

abstract class GetAssetTask(
	private val ctx: Context,
	private val reference: String,
	private val type: Int,
	private val setUsed: Boolean
) {
	/**
	 * Set by execute() and dismissed in onPostExecute, so execute must run first for the dismiss
	 * to have any effect.
	 */
	private var progressDialog: ProgressDialog? = null

	fun execute() {
		Debug.d(TAG, "execute() is called / reference = $reference")

		progressDialog = ProgressDialog(ctx,ctx.getString(R.string.is_handling))
		progressDialog?.show()

		object : ApiFulleAppsAsyncTask(ctx) {
			override fun onSuccess(response: JSONObject?) {
				this@GetAssetTask.onPostExecute(response)
			}

			override fun onError() {
				this@GetAssetTask.onPostExecute(null)
			}

		}.executeRoutine(ApiFulleApps(ctx).getAssets(reference, type, setUsed), null)
	}

	protected fun onPostExecute(jsonObject: JSONObject?) {
		Debug.d(TAG, "onPostExecute() is called")
		progressDialog?.dismiss()
		// A null response, which is also what the API error path passes, only closes the dialog
		// and fires neither callback.
		if (jsonObject != null) {
			Debug.d(TAG, jsonObject.toString())
			try {
				if (jsonObject.getJSONArray("list").length() == 0) {
					onNotFound(reference)
				} else {
					val code = jsonObject.getInt("code")
					// An empty "list" reports not found before "code" is read. A non-empty list
					// with code zero or below fires no callback, and only the first list entry
					// becomes the Asset.
					if (code > 0)
						onSuccess(Asset(jsonObject.getJSONArray("list").getJSONObject(0)))
				}
			} catch (e: JSONException) {
				e.printStackTrace()
			}
		}
	}

	companion object {
		const val GET_ALL = 0
		const val TAG = "GetAssetTask"
		const val TIMEOUT = 5
	}

	abstract fun onSuccess(asset: Asset)

	abstract fun onNotFound(reference: String)
}
