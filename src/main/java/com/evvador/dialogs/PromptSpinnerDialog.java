/*
 * Dialog for editing a FormulaProduct's price and VAT group, using a text field prefilled with the
 * item's points and a spinner of TaxGrouping entries. Pressing OK or triggering any editor action
 * writes both values into the item through edit(), then calls onOkClicked and dismisses.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.FormulaProduct;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.utility.Debug;

import java.util.List;

public abstract class PromptSpinnerDialog extends MyDialog {

    public static final String TAG = "PromptSpinnerDialog";


    private EditText editText;
    private Spinner spinner;

    private FormulaProduct item;
    private List<TaxGrouping> array;

    /**
     * array must hold at least one entry, because edit() reads the spinner's selected position
     * from it. The layout is always prompt_spinner_dialog.
     */
    public PromptSpinnerDialog(Context context, int title, FormulaProduct item, int inputType, int layoutId, List<TaxGrouping> array) {
        super(context, View.inflate(context, R.layout.prompt_spinner_dialog, null));

        setTitle(title);

        this.array = array;

        this.item = item;

        editText = getView().findViewById(R.id.editText1);
        // The field is prefilled with the points, yet edit() writes whatever is entered as the
        // price.
        editText.setText(String.valueOf(item.getPoints()));
        editText.requestFocus();
        editText.setInputType(inputType);
        // Select all characters of the EditText
        editText.selectAll();

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every key is logged, and returning false lets the EditText still handle it.
                Debug.e("PromptDialog", "keyCode " + keyCode);
                return false;
            }
        });

        spinner = getView().findViewById(R.id.spinner1);

        ArrayAdapter<TaxGrouping> dataAdapter = new ArrayAdapter<TaxGrouping>(context, android.R.layout.simple_spinner_item, array);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        // Selects the entry whose id matches the item's VAT group. A group above 0 with no match
        // leaves the spinner's default selection.
        if(item.getVatGroup() > 0){
            for(int i = 0; i < array.size(); ++i){
                if(item.getVatGroup() == array.get(i).getId()){
                    spinner.setSelection(i);
                    break;
                }
            }
        }else {
            spinner.setSelection(0);
        }



        setPositiveListener(new View.OnClickListener() {
            public void onClick(View view) {
                edit();
                onOkClicked();

                dismiss();
            }
        });

        setNegativeListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });

        // Any editor action commits and closes, not only Done.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    edit();

                    onOkClicked();

                    dismiss();

                    return true;

            }
        });
    }

    private void edit(){

        // The group is written before the price, so a price that fails to parse still updates the
        // group, and the parse failure is only logged.
        item.setVatGroup(array.get(spinner.getSelectedItemPosition()).getId());

        try {
            item.setPrice(Float.valueOf(editText.getText().toString()));
        }catch (Exception e){
            Debug.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Called after the item has been updated and before the dialog is dismissed.
     */
    public abstract void onOkClicked();

}
