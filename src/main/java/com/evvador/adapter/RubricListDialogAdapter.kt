package com.evvador.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.datas.Rubric
import com.evvador.utility.MyApplication

/**
 * Rubrics to pick from, each in its colour. A rubric with sub-rubrics lists their names under its
 * own: those sold for the sale method when one is given (above 0), all of them otherwise. A tap
 * hands the rubric to the callback.
 */
class RubricListDialogAdapter(
    private val ctx: Context,
    private val saleMethod: Long,
    private val rubrics: List<Rubric>,
    private val callback: CallbackClickOnRubric
) : RecyclerView.Adapter<RubricListDialogAdapter.ViewHolder>() {

    // Sub-rubric names per rubric id, read from the database once per rubric.
    private val childNames = HashMap<Long, String>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val color: View = view.findViewById<View>(R.id.rubric_color)!!
        val name: TextView = view.findViewById<TextView>(R.id.rubric_name)!!
        val childs: TextView = view.findViewById<TextView>(R.id.rubric_childs)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.adapter_rubric_list_dialog, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rubric = rubrics[position]
        holder.name.text = rubric.name
        holder.color.setBackgroundColor(rubric.colorInt)

        val childs = getChildNames(rubric)
        holder.childs.text = childs
        holder.childs.visibility = if (childs.isEmpty()) View.GONE else View.VISIBLE

        holder.itemView.setOnClickListener { callback.onClickRubric(rubric) }
    }

    override fun getItemCount(): Int = rubrics.size

    private fun getChildNames(rubric: Rubric): String {
        if (rubric.childs.isNullOrEmpty())
            return ""
        return childNames.getOrPut(rubric.id) {
            val rubricHelper = MyApplication.getInstance().database.rubricHelper
            val childs = if (saleMethod > 0)
                rubricHelper.getChildsForSaleMethod(saleMethod, rubric.id)
            else
                rubricHelper.getChildsObject(rubric.id)
            childs.joinToString(", ") { it.name }
        }
    }

    companion object {
        interface CallbackClickOnRubric {
            fun onClickRubric(rubric: Rubric)
        }
    }
}
