/*
 * Builds one pager page per button in the activity's toggle group and creates, finds and refreshes
 * each page's fragment by the view id of its button. The constructor clears the group and calls
 * initButtons, which fills BUTTONS; BUTTONS order is the page order, and getItemCount and
 * createFragment read it. getFragment maps a button id to a position and then to a live fragment,
 * and the public refresh, lock and getter methods build on it. Those methods return null or do
 * nothing when the page's fragment does not exist yet.
 */
package com.evvador.adapter

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import android.view.View
import com.evvador.R
import com.evvador.datas.NoteTicket
import com.evvador.fragments.EmptyHomeFragment
import com.evvador.fragments.KeyboardHomeFragment
import com.evvador.fragments.NoteListFragment
import com.evvador.utility.Debug
import com.evvador.utility.ItemOutlinedButton
import com.evvador.utility.MyApplication
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

class HomePagerAdapter(val ctx: AppCompatActivity, fm: FragmentManager, val isPortrait: Boolean) : FragmentStateAdapter(fm, ctx.lifecycle) {
    companion object {
        private const val TAG: String = "NoteListAdapter"

        /**
         * View ids given to the toggle buttons; pages are found by these ids, not by fixed
         * positions, because the keyboard page is optional.
         */
        const val ID_HOME: Int = 894655
        const val ID_KEYBOARD: Int = 894656
        const val ID_LEVEL_1: Int = 894657
        const val ID_LEVEL_2: Int = 894658
    }

    /**
     * Holds the buttons in page order. It is set only in initButtons, so getItemCount would throw
     * before init runs.
     */
    private lateinit var BUTTONS: MutableList<ItemOutlinedButton>

    private val materialButtonToggleGroup: MaterialButtonToggleGroup = ctx.findViewById<View>(R.id.toggleButton) as MaterialButtonToggleGroup

    /**
     * Only the two note-list pages reload on selection. An out-of-range position throws inside the
     * try, and the error is only logged.
     */
    fun onTabSelected(position: Int) {
        try {
            if (BUTTONS[position].btnView.id == ID_LEVEL_1){
                refreshInFragment(ctx, ID_LEVEL_1)
            } else if (BUTTONS[position].btnView.id == ID_LEVEL_2){
                refreshInFragment(ctx, ID_LEVEL_2)
            }
        } catch (e: Exception) {
            Debug.e(TAG, "Exception " + e.message)
        }
    }

    /**
     * Uses the group's child index as the page position; this matches BUTTONS because init empties
     * the group before adding the buttons in the same order. For example, quantity 3 gives the tag
     * text followed by " (3)". A non-String tag or a missing child is caught and logged.
     */
    fun updateBadge(position: Int, quantity: Int) {
        try {
            val btn = materialButtonToggleGroup.getChildAt(position) as MaterialButton
            btn.text = (btn.tag as String) + " ($quantity)"
        } catch (e: Exception) {
            Debug.e(TAG, "Exception " + e.message)
        }
    }

    /**
     * Returns -99 when the keyboard fragment is absent, because the !! then throws and the
     * exception is caught. getValue is called twice, once for the log and once for the result.
     */
    fun getInfoValue():Int {
        var value = -99
        try {
            Debug.d(TAG, "keyboardHomeFragment.getValue = " + (getKeyboardHomeFragment()!!.getValue()))
            value = getKeyboardHomeFragment()!!.getValue()
        } catch (e: Exception) {
            Debug.e(TAG, "Exception " + e.message)
        }
        return value
    }

    /**
     * The loop does not break, so the last matching button wins; initButtons gives each id to at
     * most one button. Returns null if the id has no button (for example ID_KEYBOARD in landscape)
     * or the page's fragment is not currently created.
     */
    private fun getFragment(activity: AppCompatActivity, id :Int): Fragment? {
        var position = -1
        for (i in BUTTONS.indices){
            if (BUTTONS[i].btnView.id == id){
                position = i
            }
        }
        if (position < 0){
            Debug.traceLog(ctx, TAG, "homePagerAdapter.getFragment(this, $id) / " + "position == -1")
            return null
        }

        // FragmentStateAdapter tags its fragments with "f" followed by the item id (the position here)
        val fragment: Fragment? = activity.supportFragmentManager.findFragmentByTag(
            "f$position")

        if (fragment == null){
            Debug.traceLog(ctx, TAG, "homePagerAdapter.getFragment(this, $id) " + "== null")
            return fragment
        }
        return fragment
    }

    /**
     * Other ids are ignored. A fragment of the wrong type causes a ClassCastException, which is
     * logged and not rethrown.
     */
    fun refreshInFragment(activity: AppCompatActivity, id :Int) {
        val fragment = getFragment(activity, id) ?: return
        when (id) {
            ID_LEVEL_1 -> {
                try {
                    (fragment as NoteListFragment).loadData()
                } catch (e: Exception) {
                    Debug.traceLog(ctx, TAG, "Exception cast fragment = " + e.message)
                }
            }
            ID_LEVEL_2 -> {
                try {
                    (fragment as NoteListFragment).loadData()
                } catch (e: Exception) {
                    Debug.traceLog(ctx, TAG, "Exception cast fragment = " + e.message)
                }
            }
        }
    }

    /**
     * Forwards the lock state of one note to the list page for id. Like refreshInFragment, it does
     * nothing if the page is not created.
     */
    fun lockInFragment(activity: AppCompatActivity, id :Int, idNote: Long, locked: Boolean) {
        val fragment = getFragment(activity, id) ?: return
        when (id) {
            ID_LEVEL_1 -> {
                try {
                    (fragment as NoteListFragment).setLocked(idNote, locked)
                } catch (e: Exception) {
                    Debug.traceLog(ctx, TAG, "Exception cast fragment = " + e.message)
                }
            }
            ID_LEVEL_2 -> {
                try {
                    (fragment as NoteListFragment).setLocked(idNote, locked)
                } catch (e: Exception) {
                    Debug.traceLog(ctx, TAG, "Exception cast fragment = " + e.message)
                }
            }
        }
    }

    /**
     * Returns null both when the page has no live fragment and when the fragment there is not a
     * KeyboardHomeFragment.
     */
    fun getKeyboardHomeFragment(): KeyboardHomeFragment? {
        val fragment = getFragment(ctx, ID_KEYBOARD) ?: return null
        try {
            return fragment as KeyboardHomeFragment
        } catch (e: Exception) {
            Debug.traceLog(ctx, TAG, "Exception cast fragment = " + e.message)
        }
        return null
    }

    fun getEmptyHomeFragment(): EmptyHomeFragment? {
        val fragment = getFragment(ctx, ID_HOME) ?: return null
        try {
            return fragment as EmptyHomeFragment
        } catch (e: Exception) {
            Debug.traceLog(ctx, TAG, "Exception cast fragment = " + e.message)
        }
        return null
    }

    /**
     * Chooses the fragment type from the button id at this position. Both note-list pages get the
     * same class with a different "someLevel" argument. ID_HOME, and any other id, falls through
     * to EmptyHomeFragment.
     */
    override fun createFragment(position: Int): Fragment {
        return if (BUTTONS[position].btnView.id == ID_LEVEL_1) {
            val fragment = NoteListFragment()
            Debug.traceLog(ctx, "FragmentStateAdapter createFragment $position", "waitingNoteListFragment = $fragment")
            val args = Bundle()
            args.putInt("someLevel", NoteTicket.ONGOING)
            args.putInt("position", position)
            fragment.arguments = args
            fragment
        } else if (BUTTONS[position].btnView.id == ID_LEVEL_2) {
            val fragment = NoteListFragment()
            Debug.traceLog(ctx, "FragmentStateAdapter createFragment $position", "payableNoteListFragment = $fragment")
            val args = Bundle()
            args.putInt("someLevel", NoteTicket.PAYABLE)
            args.putInt("position", position)
            fragment.arguments = args
            fragment
        } else if(BUTTONS[position].btnView.id == ID_KEYBOARD) {
            val fragment = KeyboardHomeFragment()
            Debug.traceLog(ctx, "FragmentStateAdapter createFragment $position", "keyboardHomeFragment = $fragment")
            fragment
        } else {
            val fragment = EmptyHomeFragment()
            Debug.traceLog(ctx, "FragmentStateAdapter createFragment $position", "emptyHomeFragment = $fragment")
            fragment
        }
    }

    override fun getItemCount(): Int {
        return BUTTONS.size
    }

    /**
     * With the keyboard button, the pages are 0 home, 1 keyboard, 2 ID_LEVEL_2, 3 ID_LEVEL_1;
     * without it they are 0 home, 1 ID_LEVEL_2, 2 ID_LEVEL_1. So the ID_LEVEL_1 fragment tag is
     * "f3" in the first case and "f2" in the second.
     */
    fun initButtons() {
        BUTTONS = ArrayList()

        var drawable = ResourcesCompat.getDrawable(ctx.resources, R.drawable.ic_action_home_light, null)
        var btn = ItemOutlinedButton(ctx, null, drawable, 0, 0, null)
        btn.btnView.id = ID_HOME
        materialButtonToggleGroup.addView(btn.btnView)
        BUTTONS.add(btn)

        // The keyboard page exists only in portrait and only when the database reports a keyboard
        // sale method.
        if (MyApplication.getInstance().database.saleMethodHelper.hasSmKeyboard() && isPortrait) {
            drawable = ResourcesCompat.getDrawable(ctx.resources, R.drawable.ic_action_dialpad_light, null)
            btn = ItemOutlinedButton(ctx, null, drawable, 0, 0, null)
            btn.btnView.id = ID_KEYBOARD
            materialButtonToggleGroup.addView(btn.btnView)
            BUTTONS.add(btn)
        }

        btn = ItemOutlinedButton(ctx, ctx.getString(R.string.tickets_waiting_list), null, 0, 0, null)
        btn.btnView.id = ID_LEVEL_2
        materialButtonToggleGroup.addView(btn.btnView)
        BUTTONS.add(btn)

        btn = ItemOutlinedButton(ctx, ctx.getString(R.string.notes_waiting_list), null, 0, 0, null)
        btn.btnView.id = ID_LEVEL_1
        materialButtonToggleGroup.addView(btn.btnView)
        BUTTONS.add(btn)
    }

    /**
     * This block runs after materialButtonToggleGroup is assigned, because it is declared below
     * that field. Clearing the group first keeps its child indexes in line with BUTTONS.
     */
    init {
        materialButtonToggleGroup.removeAllViews()
        initButtons()
    }
}
