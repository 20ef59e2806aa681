/*
 * Lists KitchenScreen entries, each with a name, a summary subtitle and an activation switch.
 * Toggling the switch writes the new state straight into the shared KitchenScreen object and then
 * passes that object to the CallbackActivate given at construction, so the caller sees the change
 * both in its own list and through the callback. onBindViewHolder builds the subtitle from the
 * screen number and two integer codes that getTouchModeText and getTypeText turn into text.
 */
package com.evvador.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.datas.KitchenScreen
import com.google.android.material.materialswitch.MaterialSwitch

class EditScreenKitchenAdapter internal constructor(private val ctx: Context, private val listKitchenScreen: List<KitchenScreen>, private val callbackActivate: CallbackActivate) : RecyclerView.Adapter<EditScreenKitchenAdapter.ViewHolder>() {
    private val TAG = "EditScreenKitchenAdapter"

    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val nameScreenKitchen: TextView = itemView.findViewById(R.id.name_screen_kitchen)
        val subtitleScreenKitchen: TextView = itemView.findViewById(R.id.subtitle_screen_kitchen)
        val switchScreenKitchenActivate: MaterialSwitch = itemView.findViewById(R.id.activate_screen_kitchen)

        init{
            switchScreenKitchenActivate.setOnClickListener(this)
        }

        /**
         * A switch toggles itself before its click listener runs, so isChecked already holds the
         * new state when it is copied into the model.
         */
        override fun onClick(v: View?) {
            val screen = listKitchenScreen[adapterPosition]
            screen.isActivated = switchScreenKitchenActivate.isChecked
            callbackActivate.onActivate(screen)
        }
    }

    companion object{
        /**
         * Declared as a fun interface so callers can pass a lambda as the callback.
         */
        fun interface CallbackActivate{
            fun onActivate(kitchenScreen: KitchenScreen)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.edit_screen_kitchen_adapter, parent, false)

        return ViewHolder(itemView)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val kitchenScreen: KitchenScreen = listKitchenScreen[holder.adapterPosition]

        holder.nameScreenKitchen.text = kitchenScreen.name
        // Example: number 3, touchMode 1 and type 2 give "#3 / " followed by the
        // screen_kitchen_touch text, " / " and the screen_kitchen_type_2 text; a code with no
        // mapping leaves an empty segment between its slashes.
        holder.subtitleScreenKitchen.text = "#" + kitchenScreen.number + " / " + getTouchModeText(kitchenScreen.touchMode) + " / " + getTypeText(kitchenScreen.type)
        // Set on every bind because holders are reused; setting isChecked from code does not fire
        // the click listener, so binding never calls back.
        holder.switchScreenKitchenActivate.isChecked = kitchenScreen.isActivated
    }


    /**
     * Maps 0 and 1 to their string resources; any other value returns an empty string.
     */
    fun getTouchModeText(getTouchMode: Int): String {
        var text = ""
        when (getTouchMode) {
            0 -> text = ctx.getString(R.string.screen_kitchen_notouch)
            1 -> text = ctx.getString(R.string.screen_kitchen_touch)
        }

        return text
    }

    /**
     * Maps 0, 1 and 2 to their string resources; any other value returns an empty string.
     */
    fun getTypeText(getType: Int): String {
        var text = ""

        when (getType) {
            0 -> text = ctx.getString(R.string.screen_kitchen_type_0)
            1 -> text = ctx.getString(R.string.screen_kitchen_type_1)
            2 -> text = ctx.getString(R.string.screen_kitchen_type_2)
        }

        return text
    }


    override fun getItemCount(): Int {
        return listKitchenScreen.size
    }
}
