/*
 * Lets the user edit the IP address and port of the cash device, with the fields prefilled from
 * the stored coin acceptor preferences, and reconnect using them. The save button runs
 * setConnection, which checks both fields through verifyIpPortField, resets the controller, builds
 * connection parameters and starts a new controller with this fragment as its Connections
 * listener. The result comes back through onSuccessConnection or onErrorConnection, which store
 * the online flag and tell the user. The ipPortMissing view shows both the empty-field message and
 * the connection error text, so missingFieldText keeps the layout's first text for later use.
 */
package com.evvador.fragments.devices

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.evvador.R
import com.evvador.database.AccountHelper
import com.evvador.datas.account.MerchantAccount
import com.evvador.interfaces.Connections
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.utility.MyApplication
import com.solvovex.CoinAcceptor
import com.solvovex.utility.CoinAcceptorModel
import com.solvovex.utility.preference.PreferenceFieldConstant

import org.json.JSONException

class EditCashSpeedFragment : Fragment(), Connections {

    private val TAG = "EditCashSpeedFragment"
    private lateinit var ipField: EditText
    private lateinit var portField: EditText
    private lateinit var ipPortMissing: TextView
    /**
     * Holds the layout's own text of ipPortMissing, read once in onViewCreated before any
     * connection error can overwrite it.
     */
    private var missingFieldText: CharSequence? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_cashspeed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The preference object is read with length() and getString, and getString throws
        // JSONException when a key is absent.
        val coinAcceptorPreference = MyApplication.getInstance().getPreferencesFileCoinAcceptor(requireActivity())
        val saveButton = view.findViewById<Button>(R.id.save_button)
        ipField = view.findViewById(R.id.ip_field)
        portField = view.findViewById(R.id.port_field)
        ipPortMissing = view.findViewById(R.id.ip_port_missing)
        missingFieldText = ipPortMissing.text

        // Prefilling happens only when the stored object has at least one entry. If either key is
        // missing, the JSONException is printed and the fields that are not yet set stay as the
        // layout left them.
        if (coinAcceptorPreference!!.length() > 0) {
            try {
                val ipAddress = coinAcceptorPreference.getString(PreferenceFieldConstant.IPSERVERADDRESS.toString())
                val portAddress = coinAcceptorPreference.getString(PreferenceFieldConstant.PORTSERVERADDRESS.toString())
                // The IP field is set before the port is read back, so a missing port key still
                // leaves the IP shown.
                ipField.setText(ipAddress)
                portField.setText(portAddress)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        saveButton.setOnClickListener { v: View -> setConnection(v) }

    }

    private fun setConnection(v: View) {
        try {
            // The controller is reset only after the fields are checked, so a save with a blank
            // field keeps the current connection.
            val shopId = MyApplication.getInstance().userLogManager.loggedOperator.reference
            // An unset device name is passed on as an empty string.
            val deviceName = LocalPreferenceManager.getInstance(activity)
                .getString(LocalPreferenceConstant.DEVICE_NAME, "")
            // A null result means at least one field is blank, and nothing is reset in that case.
            val ipAndPort = verifyIpPortField()
            if (ipAndPort == null) {
                ipPortMissing.text = missingFieldText
                ipPortMissing.visibility = View.VISIBLE
            } else {
                ipPortMissing.visibility = View.GONE
                // The old controller is reset before the new parameters are built and a new
                // controller is started.
                MyApplication.getInstance().resetControllerCoinAcceptor(requireActivity())
                val params = CoinAcceptor.setConnectionParameters(
                    ipAndPort[0],
                    ipAndPort[1],
                    shopId,
                    if (MerchantAccount.getInstance().hasOption(AccountHelper.CASHKEEPER_RECYCLER_GESTION)) CoinAcceptorModel.CashKeeper
                    else if (MerchantAccount.getInstance().hasOption(AccountHelper.CASHMAG_RECYCLER_GESTION)) CoinAcceptorModel.CashMag
                    else CoinAcceptorModel.Cashspeed,
                    MerchantAccount.getInstance().currency.code,
                    deviceName
                )
                // Passing this as the listener makes the controller report back through
                // onSuccessConnection or onErrorConnection.
                MyApplication.getInstance().initControllerCoinAcceptor(requireActivity(), params, this)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when either field is empty or holds only spaces. Values are trimmed.
     * Example: "  8080 " becomes "8080".
     */
    private fun verifyIpPortField(): Array<String?>? {
        val ipText = ipField.editableText.toString()
        // trim with `it <= ' '` also strips tabs, newlines and other control characters, not only
        // spaces. For example, "\t8080\n" becomes "8080". A field holding only such characters
        // counts as empty.
        if (ipText.trim { it <= ' ' } == "") return null
        val port = portField.editableText.toString()
        if (port.trim { it <= ' ' } == "") return null
        // Index 0 holds the trimmed address and index 1 the trimmed port, in the order
        // setConnectionParameters takes them.
        val addressAndPort = arrayOfNulls<String>(2)
        addressAndPort[0] = ipText.trim { it <= ' ' }
        addressAndPort[1] = port.trim { it <= ' ' }
        return addressAndPort
    }

    override fun onSuccessConnection() {
        // This must run while the fragment is attached, because requireActivity throws otherwise.
        // The stored flag records that the coin acceptor is online.
        LocalPreferenceManager.getInstance(requireActivity()).putBoolean(
            LocalPreferenceConstant.IS_COIN_ACCEPTOR_ONLINE, true)
        Toast.makeText(
            requireActivity(),
            R.string.cashkeeper_successful,
            android.widget.Toast.LENGTH_LONG
        ).show()
        Log.e(TAG, "Connexion reussie")
    }

    /**
     * The error text replaces the missing-field message in the same view. setConnection puts
     * the missing-field message back for later empty-field errors.
     */
    override fun onErrorConnection() {
        // Clears the online flag so that other readers of this preference see the device as
        // offline.
        LocalPreferenceManager.getInstance(requireActivity()).putBoolean(
            LocalPreferenceConstant.IS_COIN_ACCEPTOR_ONLINE, false)
        ipPortMissing.setText(R.string.cashkeeper_error_connection)
        ipPortMissing.visibility = View.VISIBLE
        Toast.makeText(
            requireActivity(),
            R.string.cashkeeper_error,
            android.widget.Toast.LENGTH_LONG
        ).show()
        Log.e(TAG, "Connexion FAILED")
    }
}
