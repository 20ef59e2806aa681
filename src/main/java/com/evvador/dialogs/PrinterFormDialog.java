/*
 * Edits a printer record of this till, or creates one. The constructor binds the fields and fills
 * two spinners, one with the command sets and one with the connection modes. When a printer is
 * given, it copies that printer's values in, splitting a network address into host and port. A
 * listener on the connection spinner shows the address and port fields only for the modes that use
 * them. valid checks the required fields, joins host and port again, collects the checked document
 * types, then inserts or updates the row before calling onSaved.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.datas.MyPrinter;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.DevicePrinter.ConnectionMode;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;

/**
 * The form of a printer of this till (null: a new one): name, model and command set, connection
 * (host and port of a network printer, address of a Bluetooth or USB one, nothing for a built-in
 * printer), paper width, the documents it prints and the buzzer. The name, the width and the
 * address of a connection that needs one are required; valid stores the printer and calls onSaved.
 */
public abstract class PrinterFormDialog extends MyDialog {

    /**
     * Spinner positions follow this order (0 ESC/POS, 1 Star, 2 PAX); both the selection in the
     * constructor and the lookup in valid depend on it.
     */
    private static final String[] COMMANDS = {MyPrinter.COMMAND_ESC_POS, MyPrinter.COMMAND_STAR, MyPrinter.COMMAND_PAX};
    /** The check boxes of the DevicePrinter.DeviceType values, in their order. */
    private static final int[] TYPES = {R.id.printer_ticket, R.id.printer_prepare, R.id.printer_order, R.id.printer_barcode};

    private final MyPrinter printer;
    private final EditText name, model, address, port, width;
    private final Spinner command, connection;
    private final CheckBox buzzer;

    public PrinterFormDialog(Context context, MyPrinter printer) {
        super(context, View.inflate(context, R.layout.printer_form_dialog, null));
        this.printer = printer;
        setTitle(R.string.printer_form_title);
        name = getView().findViewById(R.id.printer_name);
        model = getView().findViewById(R.id.printer_model);
        address = getView().findViewById(R.id.printer_address);
        port = getView().findViewById(R.id.printer_port);
        width = getView().findViewById(R.id.printer_width);
        command = getView().findViewById(R.id.printer_command);
        connection = getView().findViewById(R.id.printer_connection);
        buzzer = getView().findViewById(R.id.printer_buzzer);

        command.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, COMMANDS));
        // The items are the ConnectionMode constants themselves, so a position equals the ordinal
        // and getSelectedItem returns a ConnectionMode.
        connection.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, ConnectionMode.values()));
        connection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Network shows both address and port, Bluetooth and USB only the address, and any
                // other mode neither.
                address.setVisibility(hasAddress() ? View.VISIBLE : View.GONE);
                port.setVisibility(mode() == ConnectionMode.Network ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Default width for a new printer; it is overwritten below when an existing printer is
        // edited.
        width.setText("576");

        if (printer != null) {
            name.setText(printer.getName());
            model.setText(printer.getModel());
            // If both checks were true, isStarCommand wins over isPaxCommand.
            command.setSelection(printer.isStarCommand() ? 1 : printer.isPaxCommand() ? 2 : 0);
            // Modes are matched by name; when none matches, the spinner keeps its first entry.
            for (ConnectionMode mode : ConnectionMode.values())
                if (mode.name().equals(printer.getConnection()))
                    connection.setSelection(mode.ordinal());
            // a network address is "host:port"
            String host = printer.getAddress();
            // For "host:9100" the port field gets 9100 and the address field gets host. A colon at
            // index 0, or no colon at all, leaves the text whole.
            int colon = host.lastIndexOf(':');
            // mode() reads the selection just made above, so only a network printer is split; a
            // Bluetooth address containing colons stays intact.
            if (mode() == ConnectionMode.Network && colon > 0) {
                port.setText(host.substring(colon + 1));
                host = host.substring(0, colon);
            }
            address.setText(host);
            width.setText(String.valueOf(printer.width));
            // TYPES is indexed by ordinal, so it needs one check box id per DeviceType, in enum
            // order.
            for (DevicePrinter.DeviceType type : DevicePrinter.DeviceType.values())
                ((CheckBox) getView().findViewById(TYPES[type.ordinal()])).setChecked(printer.isType(type));
            buzzer.setChecked(printer.isBuzzer());
        }
        setPositiveListener(v -> valid());
    }

    private ConnectionMode mode() {
        return (ConnectionMode) connection.getSelectedItem();
    }

    private boolean hasAddress() {
        return mode() == ConnectionMode.Network || mode() == ConnectionMode.Bluetooth || mode() == ConnectionMode.USB;
    }

    private void valid() {
        // missing flags an empty field with an error, and the || stops at the first empty one, so
        // later empty fields are not flagged on the same click.
        if (missing(name) || (hasAddress() && missing(address)) || missing(width))
            return;
        // A printer whose mode needs no address is stored with an empty address.
        String host = hasAddress() ? address.getText().toString().trim() : "";
        // An empty port leaves the host alone, so a network printer can be saved without one.
        if (mode() == ConnectionMode.Network && !port.getText().toString().trim().isEmpty())
            host += ":" + port.getText().toString().trim();
        ArrayList<String> types = new ArrayList<>();
        for (DevicePrinter.DeviceType type : DevicePrinter.DeviceType.values())
            if (((CheckBox) getView().findViewById(TYPES[type.ordinal()])).isChecked())
                types.add(type.name());
        // A new printer takes the logged operator's id, while an edited one keeps its idLog. The
        // command string is taken from COMMANDS at the spinner's position.
        MyPrinter saved = new MyPrinter(-1, name.getText().toString().trim(), model.getText().toString().trim(), host, mode().name(),
                MyPrinter.ACCESS_LOCAL, types, true, 0, printer == null ? MyApplication.getInstance().getUserLogManager().getLoggedOperatorID() : printer.idLog,
                Integer.parseInt(width.getText().toString().trim()), COMMANDS[command.getSelectedItemPosition()], buzzer.isChecked());
        // Editing updates the row under the original printer's id; a new printer is inserted.
        if (printer == null)
            MyApplication.getInstance().getDatabase().printerHelper.insert(saved);
        else
            MyApplication.getInstance().getDatabase().printerHelper.update(printer.getId(), saved);
        // dismiss runs before onSaved, so the subclass is called with the form already closed.
        dismiss();
        onSaved();
    }

    private boolean missing(EditText field) {
        if (!field.getText().toString().trim().isEmpty())
            return false;
        // The error is shown on the field itself, and the caller returns early, so the dialog
        // stays open.
        field.setError(getContext().getString(R.string.error_field_required));
        return true;
    }

    /**
     * The printer is stored.
     */
    public abstract void onSaved();
}
