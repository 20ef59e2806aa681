/*
 * Sends a free-text kitchen message for one note. The constructor keeps the print service's
 * preparation printers and, unless allPrinters is set, adds one checked box per printer in the
 * same order. send validates the text and offers it to onOkClicked. If onOkClicked does not handle
 * it, send prints it on the chosen printers for the note read from the database.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.NoteTicket;
import com.evvador.printing.DevicePrinter;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a free message about a note to the kitchen. The text goes first to onOkClicked; when that
 * returns false the dialog prints it itself on the preparation printers. With allPrinters every
 * preparation printer gets it, otherwise each one has a check box, all checked to start with.
 */
public abstract class KitchenMessageDialog extends MyDialog {
    public static final String TAG = "KitchenMessageDialog";

    private final long idNote;
    private final EditText editText;
    /**
     * printers and checkBoxes share indexes: box i stands for printer i, which send relies on.
     */
    private final List<DevicePrinter> printers = new ArrayList<>();
    private final List<CheckBox> checkBoxes = new ArrayList<>();

    public KitchenMessageDialog(Context context, long idNote, boolean allPrinters) {
        super(context, View.inflate(context, R.layout.dialog_kitchen_message, null), R.string.kitchen_message_send, R.string.back, 0);
        this.idNote = idNote;

        setTitle(R.string.kitchen_message_title);

        editText = getView().findViewById(R.id.editText1);
        LinearLayout printersLayout = getView().findViewById(R.id.printersLayout);

        List<DevicePrinter> allDevices = MyApplication.getInstance().getPrintService().getPrinters();
        // A null printer list leaves no printers, so send shows the no-printer message unless
        // onOkClicked handles the text.
        if (allDevices != null) {
            for (DevicePrinter devicePrinter : allDevices) {
                if (devicePrinter.device.isType(DevicePrinter.DeviceType.Prepare))
                    printers.add(devicePrinter);
            }
        }
        if (!allPrinters) {
            for (DevicePrinter devicePrinter : printers) {
                CheckBox checkBox = new CheckBox(context);
                checkBox.setText(devicePrinter.device.name);
                checkBox.setChecked(true);
                printersLayout.addView(checkBox);
                checkBoxes.add(checkBox);
            }
        }

        setNegativeListener(v -> dismiss());
        setPositiveListener(v -> send());

        // The keyboard opens at once and the window shrinks so the buttons stay above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void send() {
        String message = editText.getText().toString().trim();
        if (message.isEmpty()) {
            editText.setError(getContext().getString(R.string.error_field_required));
            return;
        }
        // A true result skips printing and goes straight to dismiss.
        if (!onOkClicked(message)) {
            ArrayList<DevicePrinter> selected = new ArrayList<>();
            for (int i = 0; i < printers.size(); i++) {
                // An empty box list means allPrinters mode, so every preparation printer is taken;
                // with boxes, only the checked ones are. For example, three printers with the
                // second unchecked give the first and the third.
                if (checkBoxes.isEmpty() || checkBoxes.get(i).isChecked())
                    selected.add(printers.get(i));
            }
            // When no printer is chosen or none is set up, the toast shows and the dialog stays
            // open for another try.
            if (selected.isEmpty()) {
                Toast.makeText(getContext().getApplicationContext(), R.string.no_printer_selected, Toast.LENGTH_SHORT).show();
                return;
            }
            NoteTicket note = MyApplication.getInstance().getDatabase().sharedNoteHelper.get(idNote);
            MyApplication.getInstance().getPrintService().kitchen_message(note, message, selected);
        }
        dismiss();
    }

    /**
     * Returns true when the caller has handled the message itself.
     */
    public abstract boolean onOkClicked(String message);
}
