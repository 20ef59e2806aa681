/*
 * Loads the orderables shown in a TakeOrderInterface product list, filtered either by rubric ids
 * or by a search text. execute clears the adapter and shows the progress bar, then hands
 * doInBackground to Observable.fromCallable, and onPostExecute appends the result and hides the
 * bar. The source list comes from MyApplication.getOrderables for the ticket's sale method when
 * its id is positive, otherwise from the local productHelper stocks. Rubric id -4 selects the
 * favorites sorted by name, and -1 selects every orderable with a positive rubric. The orderables
 * and smOrderables fields are reassigned by each loading step and carry the result from
 * doInBackground to onPostExecute.
 */
package com.evvador.asynctask

import android.annotation.SuppressLint
import android.view.View
import com.evvador.activities.TakeOrderInterface
import com.evvador.asynctask.coroutines.Observable
import com.evvador.datas.Orderable
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import java.lang.ref.WeakReference
import java.util.Locale

class LoadOrderableTask {


    private var selectedRubrics: List<Long>
    private var smOrderables: ArrayList<Orderable>?
    private var orderables: ArrayList<Orderable>
    private val activity: WeakReference<TakeOrderInterface>
    private val search: String?

    constructor(activity: TakeOrderInterface, idRubric: Long) {
        // select rubric
        selectedRubrics = arrayListOf(idRubric)
        smOrderables = ArrayList()
        orderables = ArrayList()
        this.activity = WeakReference(activity)
        search = null
    }

    // SEARCH
    constructor(activity: TakeOrderInterface, search: String) {
        selectedRubrics = ArrayList()
        smOrderables = ArrayList()
        orderables = ArrayList()
        this.activity = WeakReference(activity)
        // Trimmed of characters up to space and uppercased so getSearch can compare it against
        // uppercased names; " pain " becomes "PAIN".
        this.search = search.trim { it <= ' ' }.uppercase(Locale.getDefault())
    }

    /**
     * The empty list first assigned to selectedRubrics is replaced by rubrics; search stays null,
     * so doInBackground takes the rubric path.
     */
    constructor(activity: TakeOrderInterface, rubrics: List<Long>) {
        selectedRubrics = ArrayList()
        smOrderables = ArrayList()
        orderables = ArrayList()
        this.activity = WeakReference(activity)
        selectedRubrics = rubrics
        search = null
    }


    @SuppressLint("StaticFieldLeak")
    fun execute() {

        // Requires the activity to still be referenced; each adapter call here goes through
        // get()!!.
        activity.get()!!.progressBar.visibility = View.VISIBLE
        activity.get()!!.recyclerViewAdapterForProducts.arrayList.clear()
        activity.get()!!.recyclerViewAdapterForProducts.updateData()
        // Reset on every load; only the favorites getter sets it back to true.
        activity.get()!!.recyclerViewAdapterForProducts.favoriteMode = false
        Observable.fromCallable({
            doInBackground()
        }, {
            onPostExecute()
        })
    }

    @SuppressLint("WrongThread")
    protected fun doInBackground(): Int {
        // A search text takes precedence over any rubric selection.
        if (search != null) {
            // The results are only kept in orderables here. onPostExecute copies them into the
            // adapter's backing list and redraws it.
            orderables = getSearch()
        } else {
            orderables = getArray(selectedRubrics)
        }
        return 1
    }

    @SuppressLint("NotifyDataSetChanged")
    protected fun onPostExecute() {

        // If the activity has been collected, the loaded list is dropped.
        val act = activity.get() ?: return
        // Appends to the list cleared in execute, so the adapter ends up holding only this load's
        // results.
        act.recyclerViewAdapterForProducts.arrayList.addAll(orderables)
        act.recyclerViewAdapterForProducts.updateData()
        act.progressBar.visibility = View.GONE
    }

    fun getSearch(): ArrayList<Orderable> {
        orderables = ArrayList()
        smOrderables = ArrayList()
        // When getOrderables throws, the error is logged and smOrderables keeps the empty list
        // assigned just before, giving an empty result.
        if (activity.get()!!.context.ticket.saleMethod.id > 0) {
            try {
                smOrderables = MyApplication.getInstance()
                    .getOrderables(activity.get()!!.context.ticket.saleMethod.id)
            } catch (e: Exception) {
                Debug.e(TAG, "Exception " + e.message)
            }
        } else {
            // dans la BDD interne
            smOrderables =
                MyApplication.getInstance().database.productHelper.stocks
        }
        // A null source leaves the result empty.
        if (smOrderables != null) {
            for (o in smOrderables!!) {
                // Matches when either the short name or the full name contains the search; "PAIN"
                // matches a name "Pain complet", which is uppercased to "PAIN COMPLET".
                if (o.shortName.uppercase(Locale.getDefault()).contains(search!!) || o.name.uppercase(
                        Locale.getDefault()
                    ).contains(search)
                ) {
                    orderables.add(o)
                }
            }
        }
        return orderables
    }

    /**
     * Always reads getOrderables for the sale method, whatever its id, and switches the adapter
     * into favorite mode.
     */
    private val favorites: ArrayList<Orderable>
        private get() {

            activity.get()!!.recyclerViewAdapterForProducts.favoriteMode = true
            orderables = ArrayList()
            smOrderables = ArrayList()
            try {
                smOrderables = MyApplication.getInstance()
                    .getOrderables(activity.get()!!.context.ticket.saleMethod.id)
            } catch (e: Exception) {
                Debug.e(TAG, "Exception " + e.message)
            }
            for (orderable in smOrderables!!) {
                if (orderable.isFavorite) {
                    orderables.add(orderable)
                }
            }
            // Sorted by orderName ignoring case, so "apple" sorts before "Banana".
            orderables.sortWith { s1, s2 -> s1.orderName.compareTo(s2.orderName, ignoreCase = true) }
            return orderables
        }

    private fun getArray(currentsSelected: List<Long>): ArrayList<Orderable> {

        // A -4 anywhere in the selection overrides every other id.
        if (currentsSelected.contains(-4L)) {
            return favorites
        }

        orderables = ArrayList()
        smOrderables = ArrayList()
        if (activity.get()!!.context.ticket.saleMethod.id > 0) {
            try {
                smOrderables = MyApplication.getInstance()
                    .getOrderables(activity.get()!!.context.ticket.saleMethod.id)
            } catch (e: Exception) {
                Debug.e(TAG, "Exception " + e.message)
            }
        } else {
            // dans la BDD interne
            smOrderables = MyApplication.getInstance().database.productHelper.stocks
        }
        // select list of product
        if (smOrderables != null) {
            for (o in smOrderables!!) {
                // With -1 selected, each orderable with rubric above 0 is kept: for rubrics 3 and
                // 0, only the first. Otherwise an orderable is kept when its own rubric id is in
                // the selection.
                if (currentsSelected.contains(-1L) && o.rubric > 0) {
                    orderables.add(o)
                } else {
                    // check if rubric exist
                    if (currentsSelected.contains(o.rubric)) {
                        orderables.add(o)
                    }
                }
            }
        }
        return orderables
    }

    companion object {
        const val TAG: String = "LoadOrderableTask"
    }
}
