/*
 * Loads one page of clients, either from the remote API or from the local database depending on a
 * stored preference, and hands the list to the subclass through onPostExecute. getClients stores
 * the query (type, group, page, filter) in fields that doInBackground reads later, so they are set
 * before either load starts.
 */
package com.evvador.asynctask.clients

import android.content.Context

import com.evvador.R
import com.evvador.asynctask.coroutines.Observable
import com.evvador.datas.clients.Client
import com.evvador.dialogs.ProgressDialog
import com.evvador.http.api.ApiFulleApps
import com.evvador.http.api.ApiFulleAppsAsyncTask
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class LoadClientTask(private val ctx: Context) {
    private val TAG = "LoadClientTask"
    private var filter = ""
    private var typeClient = 0
    private var groupClient: Long = 0
    var nbClientToLoad = 48
    /**
     * Page index, not a row count: rows skipped are offset*nbClientToLoad, so page 2 with the
     * default 48 skips 96 rows.
     */
    protected var offset:Int = 0
    private val progressDialog: ProgressDialog = ProgressDialog(ctx, ctx.resources.getString(R.string.please_wait))
    /**
     * Read once when the task is built, so a later change to the preference does not affect an
     * existing instance.
     */
    val getClientFromApi = LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.GET_CLIENT_API, false)

    @JvmOverloads
    fun getClients(typeClient:Int, groupClient:Long, offset:Int, search:String? = "") {
        Debug.d(TAG, "execute() is called")
        this.offset = offset
        this.typeClient = typeClient
        // Negative group ids become 0 before either source is queried.
        this.groupClient = if (groupClient < 0) {0} else {groupClient}
        filter = search?: ""
        progressDialog.show()
        if (getClientFromApi) {
            object : ApiFulleAppsAsyncTask(ctx) {
                override fun onSuccess(response: JSONObject?) {
                    val list: MutableList<Client> = ArrayList()
                    try {
                        // A null response yields an empty list rather than an error.
                        if (response != null) {
                            Debug.e("ApiFulleAppsAsyncTask", response.toString())
                            val shopArray: JSONArray = response.getJSONArray("list")
                            for (i in 0 until shopArray.length()) {
                                val objet: JSONObject = shopArray.getJSONObject(i)
                                list.add(Client(objet))
                            }
                        }
                        progressDialog.dismiss()
                        this@LoadClientTask.onPostExecute(list)
                    } catch (e: JSONException) {
                        Debug.e(TAG, "JSONException ${e.message}")
                        progressDialog.dismiss()
                        this@LoadClientTask.onPostExecute(ArrayList())
                    }
                }

                override fun onError() {}
            }.executeRoutine(
                ApiFulleApps(ctx).getClients(typeClient, this.groupClient, nbClientToLoad, this.offset*nbClientToLoad, filter), progressDialog)
        } else {
            // doInBackground produces the list and onPostExecute receives it. The third lambda
            // turns any throwable into an empty list, so the subclass is still called.
            Observable.fromCallable(this::doInBackground, this::onPostExecute)
                { throwable ->
                    Debug.e(TAG, "Throwable ${throwable.message}")
                    progressDialog.dismiss()
                    onPostExecute(ArrayList())
                }
        }
    }

    private fun doInBackground(): List<Client> {
        Debug.d(TAG, "filter = $filter")
        Debug.d(TAG, "typeClient = $typeClient")
        Debug.d(TAG, "groupClient = $groupClient")
        // Uses the same paging as the API path: it skips offset*nbClientToLoad rows and takes
        // nbClientToLoad.
        val listClient = MyApplication.getInstance().database.clientHelper.get(filter, typeClient, groupClient, offset*nbClientToLoad, nbClientToLoad)
        progressDialog.dismiss()
        return listClient
    }

    abstract fun onPostExecute(listClientLoadedTask: List<Client>)
}
