/*
 * Shows a dialog with a single switch for the tips-enabled preference. onViewCreated sets the
 * switch from the stored value, or false if none is stored, and the save button writes the current
 * state back and dismisses. Closing the dialog any other way leaves the preference unchanged.
 */
package com.beltelin

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.evvador.R
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.google.android.material.materialswitch.MaterialSwitch

// Reads and writes the preferences through its own activity, so the system can re-create it.
class VivaWalletDialogParameters(): DialogFragment() {

    /**
     * The activity argument is ignored; this simply delegates to the no-argument constructor.
     */
    constructor(ctx: Activity) : this()

    private lateinit var enableTips: MaterialSwitch
    private lateinit var saveButton: Button

    private val TAG = "VivaWalletDialogParameters"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.viva_wallet_dialog_parameters, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back and outside touches close the dialog without saving.
        this.isCancelable = true

        enableTips = view.findViewById(R.id.enable_tips)
        saveButton = view.findViewById(R.id.save_button)

        enableTips.isChecked = LocalPreferenceManager.getInstance(requireActivity())
            .getBoolean(LocalPreferenceConstant.VIVAWALLET_TIPS_ENABLE, false)

        saveButton.setOnClickListener {
            onClickSaveButton(it)
        }
    }

    private fun onClickSaveButton(view: View) {
        val prefManager = LocalPreferenceManager.getInstance(requireActivity())
        prefManager.putBoolean(LocalPreferenceConstant.VIVAWALLET_TIPS_ENABLE, enableTips.isChecked)
        dismiss()
    }
}
