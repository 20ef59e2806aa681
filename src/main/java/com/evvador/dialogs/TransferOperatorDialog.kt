/*
 * Lets the user hand a note ticket over to another operator. The constructor inflates the layout
 * and fills a list with every stored user log except the ticket's own operator. It also wires row
 * taps to validOperator. validOperator reads the radio button to decide whether the task receives
 * the ticket or null, then runs TransferOperatorTask; success closes the dialog, while failure
 * shows an alert and leaves it open.
 */
package com.evvador.dialogs

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.adapter.OptionListAdapter
import com.evvador.asynctask.multipos.TransferOperatorTask
import com.evvador.datas.NoteTicket
import com.evvador.datas.logs.UserLog
import com.evvador.utility.Debug
import com.evvador.utility.ItemClickSupport
import com.evvador.utility.MyApplication
import com.evvador.utility.drawer_utility.MyIcons
import java.util.concurrent.Callable

/**
 * The same cancel label is passed for all three buttons; the positive button is hidden further
 * down and the negative one only dismisses.
 */
class TransferOperatorDialog(val ctx: Activity, val noteTicket: NoteTicket) :
    MyDialog(
        ctx,
        View.inflate(ctx, R.layout.dialog_transfer_operator, null),
        R.string.action_cancel,
        R.string.action_cancel,
        R.string.action_cancel,
        Gravity.CENTER
    ) {

    private val radioGroup1 : RadioGroup
    private val radioButton1 : RadioButton
    private val listViewOperators : RecyclerView
    var callable: Callable<Void>? = null

    init {
        setTitle(ctx.getString(R.string.transfer_operator))

        radioGroup1 = view.findViewById(R.id.radioGroup1)
        radioButton1 = view.findViewById(R.id.radioButton1)
        listViewOperators = view.findViewById(R.id.listViewOperators)

        // The all-notes string is formatted with the ticket's nLog as its single argument.
        radioButton1.text = String.format(ctx.getString(R.string.all_notes_from_operator), noteTicket.nLog)

        val operators = ArrayList<MyListDialog.MyListOption>()
        val logs = MyApplication.getInstance().database.logHelper.get()

        // Only the ticket's current operator is left out. For example, with logs A (id 1) and B
        // (id 2) and a ticket whose idLog is 1, only B is listed, and its option id is 1 (its
        // index in logs, not in operators).
        for (i in logs.indices) {
            if (logs[i].id != noteTicket.idLog)
                operators.add(
                    MyListDialog.MyListOption(i, logs[i].fullName, logs[i].profile.name, MyIcons.getUserCircle()).apply { tag = logs[i] })
        }

        val layoutManager = LinearLayoutManager(ctx)
        listViewOperators.layoutManager = layoutManager
        listViewOperators.addItemDecoration(
            DividerItemDecoration(
                listViewOperators.context,
                layoutManager.orientation
            )
        )
        listViewOperators.setHasFixedSize(true)
        listViewOperators.adapter = OptionListAdapter(ctx, operators)

        // The position indexes operators, which has the same order the adapter shows, and the
        // option's tag holds the UserLog, so the cast recovers the picked operator.
        ItemClickSupport.addTo(listViewOperators)
            .setOnItemClickListener { _, position, _ ->
                validOperator(operators[position].tag as UserLog)
            }

        setPositiveVisibility(View.GONE)
        setNegativeListener{dismiss()}

    }

    fun validOperator(log: UserLog) {

        // When the button is checked, null is passed to the task instead of the ticket.
        val singlePayment = radioButton1.isChecked

        // when every note of the operator is transferred, no single note is passed
        object : TransferOperatorTask(ProgressDialog(context, context.getString(R.string.is_handling))) {
            override fun onSuccess() {
                Debug.d(TransferOperatorDialog.TAG, "TransferOperatorTask onSuccess")
                this@TransferOperatorDialog.dismiss()
            }

            /**
             * The dialog stays open here, so another operator can be picked again.
             */
            override fun onError() {
                AlertView.showAlert(
                    this@TransferOperatorDialog.ctx.getString(R.string.error),
                    this@TransferOperatorDialog.ctx.getString(R.string.error_retry),
                    this@TransferOperatorDialog.ctx,
                    null
                )
            }
        }.launch(ctx, noteTicket.log, log, if(singlePayment) null else noteTicket)

    }

    companion object {
        const val TAG = "AskPriceDialog"
    }



}
