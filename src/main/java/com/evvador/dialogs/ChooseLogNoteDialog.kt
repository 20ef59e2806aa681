/*
 * Shows a dialog with a single-choice list of note tickets and reports the chosen ticket and its
 * log through the callback. onViewCreated gives the adapter an empty copy of a list, starts
 * WaitingNotesLoader with the mutable list itself, and builds a SelectionTracker over the
 * RecyclerView. It then hands the adapter the tracker and the shared list. A selection change
 * calls onLogged for each selected item and raises isDialogToDismiss. A background ThreadToListen
 * polls that flag and its own stopped flag, and dismisses the dialog in the first case.
 * onDestroyView sets stopped. Cancel reports the ticket given to setNoteTicketActuallyOpen, if
 * any, before closing.
 */
package com.evvador.dialogs

import android.app.Activity
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.adapter.ChooseLogNoteDialogAdapter
import com.evvador.datas.NoteTicket
import com.evvador.datas.logs.UserLog
import com.evvador.utility.Debug

class ChooseLogNoteDialog(
        // Defaults let the system re-create the dialog; without a callback it closes.
        private val ctx: Activity? = null,
        private val callback: CallbackChooseLogNoteDialog? = null) : DialogFragment() {

    private val TAG = "ChooseLogNoteDialog"
    /**
     * Reported on cancel; the caller sets it before the dialog is shown.
     */
    private var noteTicketActuallyOpen: NoteTicket? = null

    private var tracker: SelectionTracker<Long>? = null

    /**
     * Written on the main thread by the selection observer and read by ThreadToListen's loop;
     * volatile makes the write visible to that thread.
     */
    @Volatile
    private var isDialogToDismiss: Boolean = false

    private var threadToListen: ThreadToListen? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            tracker?.onRestoreInstanceState(savedInstanceState)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        if (dialog != null)
            // Outside touches don't close the dialog, so only cancel, a selection or the listening
            // thread ends it.
            dialog?.setCanceledOnTouchOutside(false)

        return inflater.inflate(R.layout.choose_log_note_dialog, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (ctx == null || callback == null) {
            dismiss()
            return
        }

        val cancelButton = view.findViewById<Button>(R.id.cancel_button)
        cancelButton.setOnClickListener {
            if (noteTicketActuallyOpen != null)
                // Assumes the open ticket's log is non-null; a null log throws here.
                callback?.onLogged(noteTicketActuallyOpen?.log!!, noteTicketActuallyOpen!!)

            dismiss()
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.list)

        val layoutManager = LinearLayoutManager(ctx)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, layoutManager.orientation))

        val list = mutableListOf<NoteTicket>()

        // The adapter starts on an empty snapshot; it switches to the shared list at the end of
        // onViewCreated.
        val adapter = ChooseLogNoteDialogAdapter(ctx, list.toList())

        WaitingNotesLoader(list,adapter,this,ctx).launch()

        recyclerView.adapter = adapter

        tracker = SelectionTracker.Builder(
                "mySelection",
                recyclerView,
                object : ItemKeyProvider<Long>(ItemKeyProvider.SCOPE_MAPPED) {
                    // Keys are adapter item ids, and getPosition finds a key only while its view
                    // holder is bound; otherwise it gives NO_POSITION.
                    override fun getKey(position: Int): Long? = recyclerView.adapter?.getItemId(position)

                    override fun getPosition(key: Long): Int =
                            recyclerView.findViewHolderForItemId(key)?.layoutPosition ?: RecyclerView.NO_POSITION
                },
                MyItemDetailsLookup(recyclerView),
                StorageStrategy.createLongStorage()
        ).withSelectionPredicate(SelectionPredicates.createSelectSingleAnything()).build()
        // Restores the selection written by onSaveInstanceState.
        if (savedInstanceState != null) {
            tracker?.onRestoreInstanceState(savedInstanceState)
        }


        tracker?.addObserver(object: SelectionTracker.SelectionObserver<Long>() {
            override fun onItemStateChanged(key: Long, selected: Boolean) {
                super.onItemStateChanged(key, selected)
                if (selected) {
                    // The key is used as an index into adapter.list, so item ids must equal list
                    // positions.
                    Debug.e(TAG, "ITEM CHANGED ${adapter.list[key.toInt()].log.getFullName()}")
                } else {
                    Debug.e(TAG, "onItemStateChanged() not selected")
                }
            }

            override fun onSelectionChanged() {
                Debug.e(TAG, "onSelectionChanged()")
                super.onSelectionChanged()
                Debug.e(TAG, "onSelectionChanged() after super call")
                try {
                    // The single-anything predicate allows at most one selected key, so this loop
                    // reports at most one ticket.
                    if (tracker != null && tracker?.selection!!.size() > 0) {
                        for (item in tracker?.selection!!) {
                            Debug.e(TAG, " Selection CHANGED ${adapter.list[item.toInt()].log.getFullName()}")
                            val log = adapter.list[item.toInt()].log

                            callback?.onLogged(log, adapter.list[item.toInt()])
                        }
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                }
                Debug.e(TAG, "onSelectionChanged() after try/catch")
                // Set after every selection change, including one that empties the selection, so
                // any change ends the dialog.
                isDialogToDismiss = true
            }

            override fun onSelectionCleared() {
                Debug.e(TAG, "onSelectionCleared() ")
            }

            override fun onSelectionRefresh() {
                super.onSelectionRefresh()
                Debug.e(TAG, "onSelectionRefresh() ")
            }

            override fun onSelectionRestored() {
                super.onSelectionRestored()
                Debug.e(TAG, "onSelectionRestored() ")
            }
        })

        // This thread loops until isDialogToDismiss is set, then calls dismiss(), or until the view
        // is destroyed.
        threadToListen = ThreadToListen()
        // Started after the observer is attached, so the flag can only be raised once the thread
        // is polling.
        Thread(threadToListen).start()

        adapter.tracker = tracker
        // From here the adapter indexes the same list object that was given to WaitingNotesLoader.
        adapter.list = list
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
    }

    override fun onResume() {
        super.onResume()
        // Requires the dialog to exist; with no window the default size is kept.
        val dialog = dialog!!
        val window = dialog.window ?: return

        val size = Point()

        val display = window.windowManager.defaultDisplay
        display.getSize(size)

        val width = size.x

        val params = window.attributes
        // Width is a percentage of the display width, e.g. a resource value of 90 on a 1080 px
        // display gives 972 px.
        params.width  = (width * (resources.getInteger(R.integer.width_dialog_percent) / 100.0f)).toInt()
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.gravity = Gravity.TOP
        params.dimAmount = 0.5f
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        // With TOP gravity, this offsets the dialog 5 px down from the top edge.
        params.y = 5
        window.attributes = params as WindowManager.LayoutParams
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the tracker save its selection for the restore in onViewCreated.
        tracker?.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Set before the view goes away, so the waiting thread exits without calling dismiss.
        threadToListen?.stopped = true
        super.onDestroyView()
    }

    fun setNoteTicketActuallyOpen(noteTicketActuallyOpen: NoteTicket?) {
        this.noteTicketActuallyOpen = noteTicketActuallyOpen
    }

    interface CallbackChooseLogNoteDialog {
        fun onLogged(userLog: UserLog, noteTicket: NoteTicket)
    }

    /**
     * Returns null when a touch isn't over an item; it requires the adapter's ViewHolder type for
     * the cast.
     */
    private inner class MyItemDetailsLookup(private val recyclerView: RecyclerView): ItemDetailsLookup<Long>() {
        override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
            // Find the item view under the touch point
            val view = recyclerView.findChildViewUnder(event.x, event.y)

            if (view != null) {
                // Get the clicked item's view holder
                val viewHolder = recyclerView.getChildViewHolder(view)
                return (viewHolder as ChooseLogNoteDialogAdapter.ViewHolder).getItemDetails()
            }

            return null
        }
    }

    private inner class ThreadToListen : Runnable {

        private val TAG = "ThreadToListen"

        @Volatile
        var stopped: Boolean = false

        override fun run() {
            // Empty body: the loop spins, rereading both volatile flags until one turns true.
            while (!isDialogToDismiss && !stopped) {
            }
            if (!stopped)
                // Called from the background thread, not the main thread.
                dismiss()
        }
    }

}
