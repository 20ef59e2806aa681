package com.evvador.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.adapter.RubricListDialogAdapter
import com.evvador.datas.Rubric

/**
 * Lists the rubrics passed in for one sale method; picking a rubric closes the dialog and hands
 * that rubric to the caller's callback.
 */
// The defaults let the system re-create the dialog; without a callback it closes.
class RubricListDialogFragment(private val ctx: Activity? = null, private val saleMethod: Long = 0, private val listRubric: List<Rubric> = emptyList(), private val callbackOnClickRubricChoosen: Companion.CallbackRubricListDialog? = null): MyDialogFragment(), RubricListDialogAdapter.Companion.CallbackClickOnRubric {

    /**
     * Built with the fragment itself as click listener, so taps on a row end up in onClickRubric.
     * Built on first use in onCreateView, past the check that closes a re-created dialog (no ctx).
     */
    private val adaper by lazy { RubricListDialogAdapter(ctx!!, saleMethod, listRubric, this) }
    private lateinit var listRubricRecyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = super.onCreateView(inflater, container, savedInstanceState)

        if (ctx == null || callbackOnClickRubricChoosen == null) {
            dismiss()
            return view!!
        }

        listRubricRecyclerView = view!!.findViewById(R.id.list_rubric)
        listRubricRecyclerView.layoutManager = LinearLayoutManager(ctx)
        listRubricRecyclerView.adapter = adaper
        // The adapter already holds every rubric before it is attached, so the whole range from 0
        // to listRubric.size is announced as inserted.
        adaper.notifyItemRangeInserted(0, listRubric.size)

        setTitle(R.string.rubric)
        setNeutralVisibility(View.GONE)
        setPositiveVisibility(View.GONE)
        setNegativeVisibility(View.VISIBLE)
        setNegativeListener { dismiss() }

        return view
    }

    companion object {
        private const val TAG = "RubricListDialogFragment"
        /**
         * Layout, back-button label and top gravity travel in the arguments bundle; the list, sale
         * method and callback go only through the constructor.
         */
        fun newInstance(ctx: Activity, saleMethod: Long, listRubric: List<Rubric>, callbackOnClickRubricChoosen: CallbackRubricListDialog): RubricListDialogFragment {

            val rubricListDialog = RubricListDialogFragment(ctx, saleMethod, listRubric, callbackOnClickRubricChoosen)

            val args = Bundle()
            args.putInt("layout", R.layout.rubric_list_dialog)
            args.putInt("negative", R.string.back)
            args.putInt("gravity", Gravity.TOP)

            rubricListDialog.arguments = args

            return rubricListDialog

        }

        interface CallbackRubricListDialog {
            fun callbackOnClickRubricChoosen(rubricChoosen: Rubric)
        }

    }


    /**
     * Dismisses first, so the dialog is closing before the caller reacts to the chosen rubric.
     */
    override fun onClickRubric(rubric: Rubric) {
        dismiss()
        callbackOnClickRubricChoosen?.callbackOnClickRubricChoosen(rubric)
    }
}
