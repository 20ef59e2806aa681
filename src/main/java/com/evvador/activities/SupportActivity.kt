/*
 * Shows the merchant's helpdesk tickets in a grid and provides a support menu that any Activity
 * can open. onCreate sets up the RecyclerView, then initHelpdesks shows a progress dialog and
 * fetches "/helpdesk" on a background coroutine. Back on the main thread it stores the response's
 * "list" array in items and attaches HelpdeskAdapter, which reads its rows from that shared array.
 * helpdeskJob holds the fetch so onDestroy can cancel it. The companion's openMenu works on its
 * own: it builds a list dialog whose option ids lead to the ask-support dialog, this activity, a
 * web view or a remote-support app.
 */
package com.evvador.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.datas.account.MerchantAccount
import com.evvador.datas.list.ListDialogItem
import com.evvador.dialogs.MyListDialog
import com.evvador.dialogs.ProgressDialog
import com.evvador.dialogs.helpdesk.AskSupportDialog
import com.evvador.dialogs.helpdesk.OverViewHelpdeskDialog
import com.evvador.http.MyHttpConnection
import com.evvador.multipos.MultiPosClientService
import com.evvador.preferences.GridSizeSettings
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.evvador.utility.drawer_utility.MyIcons
import com.branono.devicerecognizer.POSDevices
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome
import com.mikepenz.materialdrawer.iconics.IconicsImageHolder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SupportActivity : MyAppCompatActivity() {

    lateinit var helpdeskRecyclerView: RecyclerView
    /**
     * Stays null until a fetch returns a "list" array; the adapter is created only after this is
     * set, which the adapter's non-null assertions depend on.
     */
    var items: JSONArray? = null
    /**
     * Set to this in onCreate; the adapter's click handler uses it to open the ticket dialog.
     */
    var context: Context? = null
    var adapter: HelpdeskAdapter? = null
    /**
     * Kept only so onDestroy can cancel the fetch.
     */
    private var helpdeskJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_support)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        context = this

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        helpdeskRecyclerView = findViewById(R.id.helpdeskRecyclerView)

        // The column count comes from GridSizeSettings; context is already assigned above, so the
        // assertion holds.
        val gridLayoutManager = GridLayoutManager(this, GridSizeSettings.getTPEColumns(context!!))
        gridLayoutManager.orientation = GridLayoutManager.VERTICAL
        helpdeskRecyclerView.layoutManager = gridLayoutManager

        initHelpdesks()
    }

    private fun initHelpdesks() {
        // The dialog is dismissed before the parsing try block, so it closes whether or not the
        // response parses.
        val progressDialog = ProgressDialog(this, null)
        progressDialog.setTitle(getString(R.string.is_handling))
        progressDialog.show()
        // GlobalScope is not tied to the activity's lifecycle, so the job must be cancelled in
        // onDestroy. launch without a dispatcher runs on Dispatchers.Default, which keeps the
        // blocking HTTP call off the UI thread.
        helpdeskJob = GlobalScope.launch { // launch new coroutine in background and continue
            val response = getHelpDesks()

            withContext(Dispatchers.Main) {
                // back on the UI thread: show the fetched helpdesk tickets
                progressDialog.dismiss()
                try {
                    // If "list" is missing, a JSONException is thrown and logged; items stays
                    // null, no adapter is attached and the grid remains empty.
                    items = response.getJSONArray("list")
                    adapter = HelpdeskAdapter()
                    helpdeskRecyclerView.adapter = adapter
                } catch (e: JSONException) {
                    Debug.e(TAG, e.message)
                }
            }

        }
    }

    /**
     * Blocking GET on "/helpdesk" with an empty JSON body; it is only called from the background
     * coroutine.
     */
    private fun getHelpDesks(): JSONObject {
        val myHttpConnection = MyHttpConnection(this)
        return myHttpConnection.apiFulleApps(this, "GET", "/helpdesk", JSONObject())
    }

    override fun onDestroy() {
        // Cancels the fetch before teardown so the coroutine's main-thread block does not run
        // against a destroyed activity.
        helpdeskJob?.cancel()
        super.onDestroy()
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves exactly like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Has no data of its own: it reads and counts rows straight from the activity's items array.
     */
    inner class HelpdeskAdapter() : RecyclerView.Adapter<HelpdeskAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_datas_2_lines_2_buttons, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            try {
                // Reads the row at the holder's current adapter position rather than the position
                // parameter.
                val helpdesk = items!!.getJSONObject(viewHolder.bindingAdapterPosition)
                // A missing or mistyped "id", "title" or "date" throws JSONException; the error is
                // logged below and the row is left without new bindings.
                val id = helpdesk.getLong("id")
                val title = helpdesk.getString("title")
                val date = helpdesk.getString("date")

                // Captures this row's id, so tapping a row opens the overview dialog for that
                // ticket.
                viewHolder.mainView.setOnClickListener {
                    OverViewHelpdeskDialog(context!!, id)
                }
                // Locale.ROOT makes the uppercase result the same on every device, whatever its
                // language setting.
                viewHolder.textView.text = title.uppercase(Locale.ROOT)

                // Reformats the server date from DEFAULT_DATE_PATTERN into STRING_DATE_PATTERN for
                // display.
                viewHolder.textView2.text = Tools.datePatternToPattern(
                    date,
                    Tools.DEFAULT_DATE_PATTERN,
                    Tools.STRING_DATE_PATTERN
                )

            } catch (e: JSONException) {
                Debug.e(TAG, e.message)
            }
        }

        override fun getItemCount(): Int {
            // Safe only because the adapter is created after items has been assigned.
            return items!!.length()
        }

        inner class ViewHolder(var mainView: View) : RecyclerView.ViewHolder(mainView) {

            var textView: TextView = mainView.findViewById(R.id.adapter_datas_title)
            var textView2: TextView = mainView.findViewById(R.id.adapter_datas_subtitle)
            var imageView1: ImageView = mainView.findViewById(R.id.imageView1)
            var editLog: MaterialButton = mainView.findViewById(R.id.editLog)
            var deleteLog: MaterialButton = mainView.findViewById(R.id.deleteLog)

            /**
             * The layout is shared with other lists, so each holder sets the same icon and hides
             * the edit and delete buttons once, at creation.
             */
            init {
                val drawable = R.drawable.lifesaver
                imageView1.setImageResource(drawable)
                editLog.visibility = View.GONE
                deleteLog.visibility = View.GONE
            }

        }
    }

    companion object {

        const val TAG = "SupportActivity"

        /**
         * Option ids 0 to 3 are the values onListItemClick switches on, so the order of these adds
         * and their ids must stay in step with that handler.
         */
        fun openMenu(activity: Activity) {
            val items = ArrayList<MyListDialog.MyListOption>()
            items.add(MyListDialog.MyListOption(0, activity.getString(R.string.support_ask), null, IconicsImageHolder(FontAwesome.Icon.faw_question_circle)))
            items.add(MyListDialog.MyListOption(1, activity.getString(R.string.support_history), null, MyIcons.history))
            items.add(MyListDialog.MyListOption(2, activity.getString(R.string.support_website), null, IconicsImageHolder(FontAwesome.Icon.faw_external_link_alt)))
            // The remote-support option is left out on the listed payment terminal models.
            if(!POSDevices.isPaxE() && !POSDevices.isPaxA920() && !POSDevices.isPaxA77() && !POSDevices.isPaxA50()){
                items.add(MyListDialog.MyListOption(3, "TeamViewer", null, IconicsImageHolder(FontAwesome.Icon.faw_headset)))
            }
            val myListDialog = object : MyListDialog(activity, items) {
                override fun onListItemClick(item: Int) {
                    when (item) {
                        // When a multipos client is active, choosing "ask support" does nothing.
                        0 -> if(!MultiPosClientService.isMultiposClientActive(activity))
                            AskSupportDialog(activity).show()
                        1 -> activity.startActivity(Intent(activity, SupportActivity::class.java))
                        2 -> {
                            val intent = Intent(activity, WebViewActivity::class.java)
                            intent.putExtra("URL", "http://helpdesk.example/")
                            activity.startActivity(intent)
                        }
                    }
                    // Tries the installed remote-support app first, then its Play Store page if
                    // the store app is present, and otherwise a plain web link.
                    if(item == 3){
                        val intent = Intent(Intent.ACTION_VIEW)
                        val packageName = activity.getString(R.string.package_teamviewer)
                        if (Tools.isApplicationInstalled(activity, packageName))
                            Tools.openApp(activity, packageName)
                        else if(Tools.isApplicationInstalled(activity, Tools.PLAY_STORE_PACKAGE)) {
                            intent.data = Uri.parse(activity.getString(R.string.link_teamviewer_ps))
                            activity.startActivity(intent)
                        } else {
                            intent.data = Uri.parse(activity.getString(R.string.link_teamviewer))
                            activity.startActivity(intent)
                        }
                    }
                }

                // The ListDialogItem overload is not used by this menu and does nothing.
                override fun onListItemClick(item: ListDialogItem) {}

            }
            myListDialog.setTitle(activity.getString(R.string.support))
            // The subtitle shows the reseller's support phone number from the current merchant
            // account.
            myListDialog.subTitle = MerchantAccount.getInstance().resaler.supportPhone
            myListDialog.show()
        }
    }
}
