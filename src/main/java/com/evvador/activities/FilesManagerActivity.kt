/*
 * Lets the user browse the app's external files directory, open subfolders, step back, and upload
 * or delete entries. historyPaths is the navigation stack: onCreate seeds it with the root, folder
 * clicks push onto it, and back presses pop it. Every change to the stack ends in openFolder.
 * openFolder lists the top entry through Observable.fromCallable, then onPostExecute swaps the
 * listing into the adapter. A long click opens an options dialog: a synchronize choice uploads a
 * file through MyHttpConnection, and a delete choice removes the entry and reloads the current
 * folder.
 */
package com.evvador.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvador.R
import com.evvador.adapter.FilesManagerAdapter
import com.evvador.asynctask.coroutines.Observable
import com.evvador.datas.list.ListDialogItem
import com.evvador.dialogs.MyListDialog
import com.evvador.http.MyHttpConnection
import com.evvador.utility.Debug
import com.evvador.utility.drawer_utility.MyIcons
import com.google.android.material.appbar.MaterialToolbar

import java.io.File

import org.json.JSONObject

class FilesManagerActivity : MyAppCompatActivity(), FilesManagerAdapter.Companion.CallbackClick {

    private val TAG = "FilesManagerActivity"

    private lateinit var recyclerView : RecyclerView
    /**
     * Navigation stack whose last element is the folder on screen; when it becomes empty the
     * activity finishes.
     */
    private val historyPaths = ArrayList<File>()
    private lateinit var adapter: FilesManagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.files_manager_activity)

        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.subtitle = getString(R.string.files_manager)
            supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
        }

        recyclerView = findViewById(R.id.list_folder)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager

        val path = getExternalFilesDir(null).toString()
        val file = File(path)
        Debug.d(TAG, "getExternalFilesDir = ${file.absolutePath}")

        // The adapter starts empty; onPostExecute fills its list in place after each listing.
        adapter = FilesManagerAdapter(this, ArrayList(), this)
        recyclerView.adapter = adapter

        // Both the system back gesture and the toolbar home button (which calls onBackPressed) end
        // up here, so every back action pops exactly one history entry.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Debug.d("ItemListActivity", "handleOnBackPressed() is called")
                backPressed()
            }
        })

        // The root must be pushed before openFolder, because doInBackground reads the last element
        // of historyPaths.
        historyPaths.add(file)
        openFolder()
    }

    /**
     * When click on navbar menu button
     * @param item MenuItem
     * @return Boolean
     */
    override fun onOptionsItemSelected(item: MenuItem) : Boolean {

        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Pops the current folder: with history [root, a, b] it reloads a; with only [root] the list
     * becomes empty and the activity closes.
     */
    fun backPressed() {
        // retrait de la dernière page consultée
        historyPaths.removeAt(historyPaths.size - 1)

        // cas où l'utilisateur retourne au document principal.
        if(historyPaths.isEmpty()) {
            finish()
        }
        else {
            openFolder()
        }
    }

    /**
     * Opens the last visited folder
     */
    protected fun openFolder() {
        Debug.d(TAG, "openFolder() is called")

        // Shown here and dismissed in onPostExecute once the new listing is displayed.
        progressDialog.setTitle(R.string.please_wait)
        progressDialog.show()

        Observable.fromCallable(
            { doInBackground() },
            { list -> onPostExecute(list) },
            {
                Toast.makeText(this, R.string.download_error, Toast.LENGTH_LONG).show()
            }
        )
    }

    /**
     * code executed in background
     * @return List<File> files of the last visited folder
     */
    protected fun doInBackground() : List<File> {

        // Reads the top of the stack when the task runs, not when openFolder was called.
        val lastPathVisited : File = historyPaths.get(historyPaths.size - 1)
        val lastPathVisitedAbsolutePath : String = lastPathVisited.absolutePath
        val path = File(lastPathVisitedAbsolutePath)
        // listFiles gives null when the path is not a directory or cannot be read, so such entries
        // show an empty list.
        val list = path.listFiles()?.filterNotNull()

        if (list == null) {
            return ArrayList()
        }
        else{
            return list
        }
    }

    protected fun onPostExecute(list: List<File>) {
        // The title, adapter and dialog are views, so the update is posted to the UI thread.
        runOnUiThread {
            if (supportActionBar != null) {
                // Shows the path after its last "com.", e.g.
                // "/storage/x/Android/data/com.example.app/files/docs" becomes
                // "example.app/files/docs"; a path without "com." is shown whole.
                supportActionBar!!.title = historyPaths.get(historyPaths.size - 1).absolutePath.substringAfterLast("com.")
            }
            // The adapter's own list is replaced in place, then the whole list is redrawn.
            adapter.list.clear()
            adapter.list.addAll(list)
            adapter.notifyDataSetChanged()

            progressDialog.dismiss()
        }
    }

    override fun onClickedFile(file: File) {
        Debug.d(TAG, "onClickedFile() is called / openFolder = ${file.absolutePath}")

        // Any clicked entry is pushed, folder or not; a plain file then lists as empty.
        historyPaths.add(file)
        openFolder()
    }

    override fun onLongClickFile(file: File) {

        val options = ArrayList<MyListDialog.MyListOption>()

        // Synchronize (id 0) is offered only for regular files, and delete (id 1) is always
        // offered; onListItemClick matches on these ids.
        if (file.isFile) {
            options.add(MyListDialog.MyListOption(0, resources.getString(R.string.synchronize), "", MyIcons.getUpload()))
        }
        options.add(MyListDialog.MyListOption(1, resources.getString(R.string.delete), "", MyIcons.getTrash()))

        object : MyListDialog(this@FilesManagerActivity, options) {
            override fun onListItemClick(id: Int) {

                if (id == 0) {
                    progressDialog.setTitle(R.string.please_wait)
                    progressDialog.show()

                    Observable.fromCallable(
                        { synchroniseFile(file) },
                        { response ->
                            progressDialog.dismiss()
                            // The server reply counts as success only when its "code" field equals
                            // 1.
                            if (response.getInt("code") == 1) {
                                Toast.makeText(this@FilesManagerActivity, R.string.download_success, Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(this@FilesManagerActivity, R.string.download_error, Toast.LENGTH_LONG).show()
                            }
                        },
                        {
                            progressDialog.dismiss()
                            Toast.makeText(this@FilesManagerActivity, R.string.download_error, Toast.LENGTH_LONG).show()
                        }
                    )
                }
                else if (id == 1) {
                    // The history is unchanged, so openFolder reloads the folder that held the
                    // deleted entry.
                    file.delete()
                    openFolder()
                }
            }

            override fun onListItemClick(item: ListDialogItem) {
            }
        }.show()
    }

    /**
     * Blocking upload run as the Observable callable: sends the file as text/plain, under its own
     * name, to the base URL plus "/upload_file", and returns the server's JSON reply.
     */
    protected fun synchroniseFile(file: File) : JSONObject {
        val myHttpConnection = MyHttpConnection(this)

        return myHttpConnection.apiFulleAppsUpload(this, MyHttpConnection.getBaseUrl() + "/upload_file", "text/plain", file, file.name)
    }

}
