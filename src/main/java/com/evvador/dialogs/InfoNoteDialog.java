/*
 * Edits the information attributes and comment of a note ticket, building one text field per
 * attribute that applies to the note's sale method, and can take a photo for the note. The
 * positive button runs save, which copies each field into its InfoNote; while the note's level is
 * below NoteTicket.CLOSED the table attribute is first checked with GetTableTask, and only when no
 * note uses that table does save run again without the check. Required fields are then validated,
 * the note is sent with InsertNoteInformationTask, a change-table message is printed if the table
 * changed, and the subclass is told through onFinish.
 */
package com.evvador.dialogs;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.asynctask.multipos.GetTableTask;
import com.evvador.asynctask.multipos.InsertNoteInformationTask;
import com.evvador.datas.GlideImageOrderable;
import com.evvador.datas.InfoNote;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.printing.DevicePrinter;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.SaveImageUtility;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.textfield.TextInputLayout;
import com.nf_525.tracing.NF525_Events;
import com.nf_525.tracing.TracingDatabaseManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.evvador.manager.RequestCodeManager;

public abstract class InfoNoteDialog extends MyDialog {
    public static final String TAG = "InfoNoteDialog";
    private final EditText noteComment;
    private final NoteTicket myNote;

    protected MyAppCompatActivity ctx;
    private final LinearLayout infoNoteLayout;
    /**
     * Attribute ids from the merchant account; tableID marks the attribute holding table numbers,
     * which is parsed and checked differently from the others.
     */
    private final long tableID, peopleId;

    /**
     * Kitchen message, set when the table check finds the table free and different from the note's
     * current location; null means nothing to print.
     */
    private String changeTable;

    /**
     * True if any attribute configured for the sale method is required.
     */
    private boolean hasRequired;
    private final List<InfoNote> myNoteAttributes;
    /**
     * One row per attribute on the note, in display order; save and hasValidInformations walk this
     * list.
     */
    private final List<InfoNoteRow> infoNoteRows;

    public InfoNoteDialog(final MyAppCompatActivity ctx, NoteTicket note) {
        super(ctx, View.inflate(ctx, R.layout.info_note_layout, null));

        Debug.d(TAG, "InfoNoteDialog is called");

        tableID = MerchantAccount.Companion.getInstance().getID_TableAttribute();
        peopleId = MerchantAccount.Companion.getInstance().getID_PeopleAttribute();
        this.infoNoteLayout = getView().findViewById(R.id.infoNoteLayout);
        this.myNote = note;
        this.ctx = ctx;
        this.myNoteAttributes = MyApplication.getInstance().getDatabase().infoNoteHelper.getInBySm(note.getSaleMethod().getId());
        this.infoNoteRows = new ArrayList<>();

        this.noteComment = getView().findViewById(R.id.comment);

        ImageView photo = findViewById(R.id.picture);
        // A stored picture for this note is shown only if one exists; otherwise the image view
        // keeps its layout visibility.
        Bitmap image = MyApplication.getInstance().getDatabase().notePictureHelper.get(note.getIdNote());
        if (image != null) {
            photo.setVisibility(View.VISIBLE);
            GlideImageOrderable.Companion.execute(this.ctx, photo, image);
        }


        this.hasRequired = false;
        // Appends each configured attribute the note lacks, so every one gets a field even when
        // the note has no value for it yet.
        for (InfoNote InfoNote : myNoteAttributes) {
            if (note.hasAttribute(InfoNote.getId()) == null)
                note.getInfoNotes().add(InfoNote);

            if (InfoNote.isRequired())
                this.hasRequired = true;
        }

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // Focus rule: the first empty field takes focus until the first empty required field is
        // reached, which takes focus, gets a (*) hint and ends all later focus changes; later
        // empty required fields get no marker.
        boolean requestFocus = false, isRequired = false;
        for (final InfoNote infoNote : note.getInfoNotes()) {

            final InfoNoteRow infoNoteRow = new InfoNoteRow();
            infoNoteRow.infoNote = infoNote;
            infoNoteRow.textInputLayout = (TextInputLayout) inflater.inflate(R.layout.partial_attribute_view, infoNoteLayout, false);
            infoNoteRow.editText = infoNoteRow.textInputLayout.getEditText();
            infoNoteRow.editText.setSelectAllOnFocus(true);
            infoNoteRow.textInputLayout.setHint(infoNoteRow.infoNote.getName());
            // If reading the first value fails, the error is logged and the field starts empty.
            try {
                infoNoteRow.editText.setText(infoNote.getFirstValue().trim());
            } catch (Exception exception) {
                Debug.e(TAG, "Exception", exception);
            }

            if (infoNoteRow.infoNote.isNumeric()) {
                infoNoteRow.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            // The table field shows all stored values joined with commas, since several tables can
            // be set; this replaces the text set above.
            if (tableID == infoNote.getId()) {
                infoNoteRow.editText.setText(infoNote.getImplode(true, false, ","));
                infoNoteRow.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
            }

            if (infoNoteRow.infoNote.isRequired() && !isRequired) {
                if (infoNoteRow.editText.getText().toString().isEmpty()) {
                    Debug.d(TAG, "isRequired : " + infoNoteRow.infoNote.getName());
                    infoNoteRow.editText.requestFocus();
                    infoNoteRow.textInputLayout.setHint(infoNoteRow.infoNote.getName() + " (*)");
                    isRequired = true;
                }
            }
            infoNoteLayout.addView(infoNoteRow.textInputLayout);

            if (!requestFocus && !isRequired) {
                if (infoNoteRow.editText.getText().toString().isEmpty()) {
                    Debug.d(TAG, "requestFocus : " + infoNoteRow.infoNote.getName());
                    infoNoteRow.editText.requestFocus();
                    requestFocus = true;
                }
            }

            this.infoNoteRows.add(infoNoteRow);
        }

        noteComment.setText(myNote.getComment());

        setNegativeListener(v -> dismiss());
        setPositiveListener(v -> save(true));
        setNeutralVisibility(View.VISIBLE);
        setNeutralButton(R.string.photo, null);
        // Photo capture needs the note picture licence; without it a restriction dialog is shown
        // instead.
        setNeutralListener(v -> {
            if (LicenceManager.hasNotePictureMangement(ctx)) {
                dispatchTakePictureIntent();
            } else {
                new LicenceRestrictedDialog(ctx, R.string.restriction).show();
            }
        });
    }

    public int getAttributesSize() {
        return this.myNoteAttributes.size();
    }

    public boolean hasRequired() {
        return this.hasRequired;
    }

    /**
     * Draws text as a chip over the characters from start to end by attaching an ImageSpan; the
     * characters themselves stay in the editable.
     */
    private void addChip(String text, Editable editable, int start, int end) {
        ChipDrawable chip = ChipDrawable.createFromResource(getContext(), R.xml.chip_attribute);
        chip.setText(text);
        chip.setBounds(0, 0, chip.getIntrinsicWidth(), chip.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(chip);
        editable.setSpan(imageSpan, start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public abstract void onFinish();

    /**
     * Without camera permission it asks for camera and storage access with request code 667 and
     * returns; the answer goes to the activity's permission callback, so this press takes no
     * picture.
     */
    private void dispatchTakePictureIntent() {
        int status = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA);
        if (status != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 667);
        } else {
            takePictureIntent();
        }
    }

    private void takePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(ctx.getPackageManager()) != null) {
            try {
                // The target file is created and kept in the SaveImageUtility singleton; if it is
                // still null afterwards, the camera is not started.
                SaveImageUtility.getInstance().createImageFile(ctx);
                if (SaveImageUtility.getInstance().getImageFile() != null) {
                    Uri photoURI = FileProvider.getUriForFile(ctx,
                            "com.addictillcp",
                            SaveImageUtility.getInstance().getImageFile());

                    // The camera app writes the full image to this content URI, and its result
                    // comes back to the activity under RequestCodeManager.TAKE_PHOTO.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    ctx.startActivityForResult(takePictureIntent, RequestCodeManager.TAKE_PHOTO);
                }

            } catch (IOException ex) {
                Debug.e(TAG, "" + "IOException " + ex.getMessage());
                // Error occurred while creating the File
            }
        }

    }

    /**
     * checkTable is true on the button press and false on the second pass, after the table was
     * found free.
     */
    private void save(boolean checkTable) {

        for (final InfoNoteRow infoNoteRow : infoNoteRows) {
            infoNoteRow.editText.setError(null);
            String value = "";
            if (infoNoteRow.editText.getText() != null)
                value = infoNoteRow.editText.getText().toString().trim();

            // Old values are cleared first, so each pass rebuilds them from the field text.
            infoNoteRow.infoNote.getValues().clear();

            if (infoNoteRow.infoNote.getId() == tableID) {
                // Splits on comma, hyphen or dot and keeps each part that parses as an integer:
                // "12,14" gives 12 and 14, "12-a" gives only 12, and an empty field gives no
                // value.
                String[] values = value.split("[,\\-.]");
                if (values.length > 0) {
                    for (String v : values) {
                        try {
                            infoNoteRow.infoNote.addValue("" + Integer.parseInt(v));
                        } catch (NumberFormatException ex) {
                            Debug.e(TAG, "NumberFormatException : " + ex.getMessage());
                        }

                    }
                }
            } else {
                infoNoteRow.infoNote.addValue(value);
            }
            // The table check runs only for notes below CLOSED and only on the first pass.
            if (myNote.getLevel() < NoteTicket.CLOSED) {
                if (checkTable) {
                    if (infoNoteRow.infoNote.getId() == tableID) {
                        try {
                            // Save stops here after launching the check; rows after the table row
                            // are handled only in the save(false) pass that onNotFound starts.
                            new GetTableTask(ctx.getProgressDialog()) {
                                @Override
                                public void onSuccess(NoteTicket noteTicket) {
                                    Debug.d(TAG, "GetTableTask onSuccess noteTicket / " + noteTicket.toString());
                                    // table already in use
                                    infoNoteRow.editText.setError(ctx.getString(R.string.error_used_table));
                                    infoNoteRow.editText.requestFocus();
                                }

                                @Override
                                public void onNotFound() {
                                    InfoNote locations = myNote.getLocations();
                                    if (locations != null && !locations.getFirstValue().equals(infoNoteRow.infoNote.getFirstValue())) {
                                        HashMap<String, String> messages = new HashMap<>();
                                        messages.put("data_1", myNote.getIdentification());
                                        messages.put("data_2", infoNoteRow.infoNote.getFirstValue());
                                        MyApplication.getInstance().getTracing().addNF525Operation(ctx, NF525_Events.AUDIT_CHANGE_TABLE, TracingDatabaseManager.getJsonLine(ctx, NF525_Events.AUDIT_CHANGE_TABLE, messages).toString());
                                        changeTable = String.format(ctx.getString(R.string.change_table), locations.getFirstValue(), infoNoteRow.infoNote.getFirstValue());
                                    }
                                    InfoNoteDialog.this.save(false);
                                }

                                @Override
                                public void onError() {
                                    Debug.d(TAG, "GetTableTask onError");
                                }
                            }.launch(ctx, myNote.getIdNote(), myNote.getSaleMethod().getId(), infoNoteRow.infoNote.getIntValues());
                            return;
                        } catch (NumberFormatException ex) {
                            Debug.e(TAG, "NumberFormatException", ex);
                        }
                    }
                }
            }
        }

        myNote.setComment(noteComment.getText().toString());

        // The insert runs only if every required row has a value; on success the change-table
        // message is printed, the dialog closes and onFinish runs, while on error nothing happens.
        if (hasValidInformations()) {
            new InsertNoteInformationTask(ctx.getProgressDialog()) {
                @Override
                public void onSuccess(NoteTicket note) {
                    if (changeTable != null) {
                        printChangeTable(myNote, changeTable);
                    }
                    InfoNoteDialog.this.dismiss();
                    InfoNoteDialog.this.onFinish();
                }

                @Override
                public void onError() {
                }
            }.launch(ctx, myNote);
        }
    }

    /**
     * Checks the values stored by save rather than the field text; the first required row whose
     * first value is blank gets an error and focus, and the method returns false.
     */
    private boolean hasValidInformations() {
        for (int m = 0; m < infoNoteRows.size(); m++) {
            if (infoNoteRows.get(m).infoNote.getFirstValue().trim().isEmpty()
                    && infoNoteRows.get(m).infoNote.isRequired()) {
                infoNoteRows.get(m).editText.setError(ctx.getString(R.string.error_field_required));
                infoNoteRows.get(m).editText.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the message to every printer of type Prepare; if the print service has no printer
     * list, kitchen_message gets an empty list.
     */
    public static void printChangeTable(NoteTicket myNote, String message) {
        ArrayList<DevicePrinter> billPrinters = new ArrayList<>();
        List<DevicePrinter> allPrinters = MyApplication.getInstance().getPrintService().getPrinters();
        if (allPrinters != null) {
            for (DevicePrinter devicePrinter : MyApplication.getInstance().getPrintService().getPrinters())
                if (devicePrinter.device.isType(DevicePrinter.DeviceType.Prepare))
                    billPrinters.add(devicePrinter);
        }
        MyApplication.getInstance().getPrintService().kitchen_message(myNote, message, billPrinters);
    }

    /**
     * Links one attribute to its input layout and edit text, so save can copy the text back into
     * the right InfoNote.
     */
    private static class InfoNoteRow {
        private InfoNote infoNote;
        private TextInputLayout textInputLayout;
        private EditText editText;
    }
}
