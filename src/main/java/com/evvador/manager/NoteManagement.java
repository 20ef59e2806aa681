package com.evvador.manager;

import android.app.Activity;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.NoteTicket;
import com.evvador.dialogs.AlertView;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Actions on an open note.
 */
public class NoteManagement {

    public static final String TAG = "NoteManagement";

    /**
     * Deletes an open note after confirmation. A note holding payments cannot be deleted. The
     * callback runs once the note is gone; the other tills are then told to reload their notes.
     */
    public static void cDestroy(Activity activity, NoteTicket note, Function0<Unit> onDestroyed) {
        if (note == null)
            return;
        if (note.getPayments() != null && note.getPayments().getTotal() != 0) {
            AlertView.showError(R.string.http_note_has_payments, activity);
            return;
        }
        AlertView.confirmAlert(R.string.http_delete, R.string.http_cancel, activity.getString(R.string.http_delete_note_title),
                activity.getString(R.string.http_delete_note_confirm, note.getrNote()), activity, () -> {
                    if (MyApplication.getInstance().getDatabase().sharedNoteHelper.remove(note.getIdNote(), note.getrNote())) {
                        if (MyApplication.getInstance().getMultiposServerService() != null)
                            MyApplication.getInstance().getMultiposServerService().dispatch_all_notes();
                        if (onDestroyed != null)
                            onDestroyed.invoke();
                    } else {
                        Debug.e(TAG, "note " + note.getIdNote() + " not deleted");
                        Toast.makeText(activity.getApplicationContext(), R.string.http_error_delete_note, Toast.LENGTH_SHORT).show();
                    }
                    return null;
                }, null);
    }
}
