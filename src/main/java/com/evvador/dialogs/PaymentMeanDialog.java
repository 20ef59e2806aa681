/*
 * Dialog for entering one payment (a Movement) in a given payment mean: amount, quantity, optional
 * tip, mail and phone. The constructor fills the fields from the Movement and converts the initial
 * amount into the mean's unit. Validating by the positive button, the keyboard Done action or a
 * preset value goes to onValidButton. It converts the amount back, stores quantity and tips, and
 * offers the payment to CreditCardPaymentManager. If the manager declines it, the amount is
 * recorded as a plain payment. Results reach the subclass through onValid, and deletion goes
 * through onRemove.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.PaymentMeanValuesAdapter;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.ItemClickSupport;
import com.evvador.utility.MyApplication;
import com.velrelin.CreditCardPaymentManager;
import com.velrelin.PaymentParams;
import com.velrelin.PaymentResult;
import com.velrelin.RunnableArg;

public abstract class PaymentMeanDialog extends MyDialog {
	
	public static final String TAG = "PaymentMeanDialog";

    private final Spinner spinnerPayer;
    private final ImageView removePayerView;
	
	protected EditText editTextQty, tipsEditText;

	public LinearLayout getLinearLayoutPayer() {
		return linearLayoutPayer;
	}

	public Spinner getSpinnerPayer() {
		return spinnerPayer;
	}

	public ImageView getRemovePayerView() {
		return removePayerView;
	}

	protected LinearLayout linearLayoutPayer, containerTips;


	protected EditText edit_text_mail, edit_text_phone;
	protected Activity context;
	protected Client client;

	protected Movement payment;



    protected EditText editText;
	protected LinearLayout linear_layout_extras, valuesLayout;

	protected RecyclerView recyclerViewValues;
	protected long idNote;
    protected boolean editing;

	protected boolean INITIAL_ADD;


	/**
	 * Delete button: the subclass removes the entry at position first, and then the dialog closes.
	 */
	private void onCancelDialog(int position) {
		onRemove(position);
		dismiss();
	}

	/**
	 * Same as the full constructor with quantity editing allowed.
	 */
	protected PaymentMeanDialog(Activity context, long note, Client client, Movement payment, float initial_value, int position, boolean INITIAL_ADD) {
		this(context, note, client, payment, initial_value, position, INITIAL_ADD, true);
	}

	/**
	 * position is the index of an existing entry, or negative for a new one, and it decides
	 * editing. The quantityEnabled flag can still be overridden below for some payment means.
	 */
	protected PaymentMeanDialog(Activity context, long note, Client client, Movement payment, float initial_value, int position, boolean INITIAL_ADD, boolean quantityEnabled) {
		super(context, View.inflate(context, R.layout.payment_dialog, null), R.string.valid, R.string.delete, R.string.action_cancel);

		setTitle(payment.getPaymentMean().getName());

		this.context = context;
		this.client = client;
		this.idNote = note;
		this.INITIAL_ADD = INITIAL_ADD;
		this.recyclerViewValues = getView().findViewById(R.id.gridView1);
		this.editText = getView().findViewById(R.id.editText1);
		this.editTextQty = getView().findViewById(R.id.edit_text_qty);
		this.edit_text_mail = getView().findViewById(R.id.edit_text_mail);
		this.edit_text_phone = getView().findViewById(R.id.edit_text_phone);
		this.linear_layout_extras = getView().findViewById(R.id.linear_layout_extras);
		this.valuesLayout = getView().findViewById(R.id.valuesLayout);
		this.linearLayoutPayer = findViewById(R.id.layoutPayer);
		this.spinnerPayer = findViewById(R.id.spinnerPayer);
		this.removePayerView = findViewById(R.id.deletePayer);

		this.tipsEditText = findViewById(R.id.tips_edit_text);
		this.tipsEditText.setText("0");
		this.containerTips = findViewById(R.id.container_tips);

        this.payment = payment;
        editing = position >= 0;

		this.linear_layout_extras.setVisibility(View.GONE);
		this.containerTips.setVisibility(View.GONE);

		// The tips field appears only when tips are enabled in preferences, the mean is a card
		// payment, and the card manager does not handle tips itself.
		if(LocalPreferenceManager.getInstance(this.context).getBoolean(LocalPreferenceConstant.PREFERENCE_ENABLE_TIPS,
				LocalPreferenceConstant.PREFERENCE_ENABLE_TIPS.getBooleanDefaultValue())
				&& PaymentMean.isCardPayment(payment.getPaymentMean().getId())
				&& !CreditCardPaymentManager.isHandleTips(this.context)){
			this.containerTips.setVisibility(View.VISIBLE);
		}

		// The mail and phone extras block is shown only for the mean with id -39.
		if(payment.getPaymentMean().getId() == -39L){
			this.linear_layout_extras.setVisibility(View.VISIBLE);
		}

		boolean handleClientSms = LocalPreferenceManager.getInstance(this.context).getBoolean(LocalPreferenceConstant.HANDLE_CB_SMS, false);
		boolean handleClientMail = LocalPreferenceManager.getInstance(this.context).getBoolean(LocalPreferenceConstant.HANDLE_CB_MAIL, false);

		findViewById(R.id.linear_layout_mail).setVisibility(handleClientMail ? View.VISIBLE : View.GONE);
		findViewById(R.id.linear_layout_phone).setVisibility(handleClientSms ? View.VISIBLE : View.GONE);

		// Mail and mobile are prefilled from the client only when non-empty, so the fields keep
		// their layout defaults otherwise.
		if(client != null) {
			if(!client.getMail().isEmpty())
				edit_text_mail.setText(client.getMail());
			if(!client.getMobile().isEmpty())
				edit_text_phone.setText(client.getMobile());
		}

		// A mean with no preset values hides the row of preset buttons.
		if(payment.getPaymentMean().getValues().isEmpty()) {
			valuesLayout.setVisibility(View.GONE);
		}

        // Quantity editing is forced off for the means -15, -39 and -18, whatever the caller
        // passed.
        quantityEnabled = payment.getPaymentMean().getId() != -15L
                && payment.getPaymentMean().getId() != -39L
                && payment.getPaymentMean().getId() != -18L
                ? quantityEnabled : false;

        editTextQty.setEnabled(quantityEnabled);

		// A negative initial value moves the sign into the quantity field. For example, -20 with a
		// stored quantity of 1 shows an amount of 20 and a quantity of -1. On validation, 20 × -1
		// sends -20 again.
		if(initial_value >= 0)
			editTextQty.setText(String.valueOf(payment.getQuantity()));
		else {
			editTextQty.setText(String.valueOf(-payment.getQuantity()));
			initial_value = -initial_value;
		}

		float initialAmount = initial_value;
		// A conversion of 0 or 1 means no conversion. Otherwise the amount is divided by it and
		// rounded with Tools.round(…, 2), so 10 at conversion 2 shows 5.0.
		if(payment.getPaymentMean().getConversion() != 0 && payment.getPaymentMean().getConversion() != 1) {
			initialAmount /= payment.getPaymentMean().getConversion();
			initialAmount = Tools.round(initialAmount,2);
		}
		editText.setText(String.valueOf(initialAmount));
		// The amount is selected so that typing replaces it.
		editText.selectAll();

		// Set layout manager to position the items
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);

		recyclerViewValues.setLayoutManager(linearLayoutManager);
		recyclerViewValues.setAdapter(new PaymentMeanValuesAdapter(context, payment.getPaymentMean()));

		editText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				try {
					onValidButton(Float.parseFloat(editText.getText().toString()));
				} catch (Exception e) {
					Toast.makeText(context.getApplicationContext(), R.string.error_incorrect_amount, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			return false;
		});

		// Tapping a preset value validates it directly, as if it had been typed.
		ItemClickSupport.addTo(recyclerViewValues).setOnItemClickListener((recyclerView1, position1, v) -> onValidButton(payment.getPaymentMean().getValues().get(position1)));

		// Text that does not parse shows an error toast and keeps the dialog open; other
		// exceptions are only logged.
		setPositiveListener(view -> {
			try {
				onValidButton(Float.parseFloat(editText.getText().toString()));
			}catch (NumberFormatException p){
				Debug.e(TAG, "NumberFormatException", p);
				Toast.makeText(context.getApplicationContext(), R.string.error_incorrect_amount, Toast.LENGTH_SHORT).show();
			}catch (Exception p){
				Debug.e(TAG, "Exception", p);
				p.printStackTrace();
			}
		});

		setNegativeListener(view -> onCancelDialog(position));

	}

	/**
	 * Forwards to the parent with an empty string as the first argument.
	 */
	public void setNeutralButton(Object resource){
		super.setNeutralButton("", resource);
	}

	/**
	 * Plain payment path: the amount is rounded and handed to onValid. A rounded amount of exactly
	 * 0 calls nothing, and the dialog has already been dismissed by onValidButton.
	 */
	private void encaissementCash(float value){

		payment.setAmount(Tools.round(value,2));

		if(payment.getAmount() != 0f) {
			onValid(payment, editing);
		}
	}

	/**
	 * Sets the displayed amount as given, in the unit shown in the field; no conversion is
	 * applied.
	 */
	public void setAmount(float amount){
		editText.setText(String.valueOf(Tools.round(amount, 2)));
	}

	private void onValidButton(float value) {

		// Values above 100000000 are rejected before any conversion, and the dialog stays open.
		if(value > 100000000){
			AlertView.showError(R.string.error_entry, context);
			return;
		}

		// Replace amount based on conversion rate if conversion field is not ~0~
		if(payment.getPaymentMean().getConversion() != 0 && payment.getPaymentMean().getConversion() != 1) {
			// Converts back to the base unit, the inverse of the constructor: 5 at conversion 2
			// becomes 10.0.
			value *= payment.getPaymentMean().getConversion();
			value = Tools.round(value, 2);
		}

		int quantity;
		float tips;
		// Quantity must parse as an integer and tips as a float. If either fails, a toast is shown
		// and the method returns before dismissing.
		try {
			quantity = Integer.parseInt(editTextQty.getText().toString());
			tips = Float.parseFloat(tipsEditText.getText().toString());
		} catch (NumberFormatException p) {
			Debug.e(TAG, "NumberFormatException", p);
			Toast.makeText(context.getApplicationContext(), R.string.error_incorrect_amount, Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog is dismissed before the payment runs, so card processing and onValid happen
		// with it closed.
		dismiss();

		payment.setQuantity(quantity);

		payment.setTips(tips);

		// The amount sent is the unit value times the quantity, for example 10.0 × 3 = 30.0. Mail
		// and phone are added after construction.
		PaymentParams paymentParams = new PaymentParams(
				payment.getPaymentMean(),
				value * payment.getQuantity(),
				idNote,
				payment.getServiceDate(),
				payment.getDate(),
				payment.getDocument(),
				MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(),
				tips);

		paymentParams.setMail(edit_text_mail.getText().toString());
		paymentParams.setPhone(edit_text_phone.getText().toString());

        // A true return means the card manager has taken the payment, and its outcome arrives
        // through the callbacks. A false return falls through to the plain path.
        if(CreditCardPaymentManager.getInstance().execute(context, paymentParams, new RunnableArg() {
			@Override
			public void success(PaymentResult result) {

				// Only a code of 0 counts as success. Just the first returned movement reaches
				// onValid, because the loop breaks after one.
				if(result != null && result.getCode() == 0) {

					for(Movement m : result.getMovements()){
						PaymentMeanDialog.this.onValid(m, PaymentMeanDialog.this.editing);
						break;
					}
				}
			}

			@Override
			public void failed(PaymentResult paymentResult) {

			}

			@Override
			public void cancelled(PaymentResult paymentResult) {

			}
		})){

        }else{
            Debug.d(TAG, "Encaissement standard");
            // Standard cash payment
            encaissementCash(value);
        }
	}



	/**
	 * editing is true when the dialog was opened on an existing entry.
	 */
	public abstract void onValid(Movement payment, boolean editing);

	/**
	 * Receives the position given to the constructor.
	 */
	public abstract void onRemove(int position);
}
