package com.evvador.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;

/**
 * Row of a note in the note lists, for the standard layout (adapter_note) or the light one
 * (adapter_note_light). The light layout leaves out the views that may be null here:
 * synchronizedState, saleMethod, reversalState, comment, detail, payment, client and the log
 * image with its text.
 */
public class TicketViewHolder extends RecyclerView.ViewHolder {

    public final TextView tableInformation;
    public final View tableInformationSection;
    public final TextView peopleInformation;
    public final View peopleInformationSection;
    public final TextView synchronizedState;
    public final TextView hour;
    public final TextView id;
    public final TextView saleMethod;
    public final View reversalState;
    public final TextView comment;
    public final TextView detail;
    public final TextView payment;
    public final TextView client;
    public final ImageView adapter_image_log;
    public final TextView adapter_text_log;
    public final View kitchenFrame;
    public final TextView amount;
    public final Toolbar toolbar;

    /**
     * True when the notes are shown with the light layout (preference NOTE_DISPLAY_BY at 1).
     */
    public final boolean lightMode;

    public TicketViewHolder(Context context, View v) {
        super(v);
        tableInformation = v.findViewById(R.id.tableInformation);
        tableInformationSection = v.findViewById(R.id.tableInformationSection);
        peopleInformation = v.findViewById(R.id.peopleInformation);
        peopleInformationSection = v.findViewById(R.id.peopleInformationSection);
        synchronizedState = v.findViewById(R.id.synchronizedState);
        hour = v.findViewById(R.id.hour);
        id = v.findViewById(R.id.noteId);
        saleMethod = v.findViewById(R.id.saleMethod);
        reversalState = v.findViewById(R.id.reversalState);
        comment = v.findViewById(R.id.comment);
        detail = v.findViewById(R.id.detail);
        payment = v.findViewById(R.id.payment);
        client = v.findViewById(R.id.client);
        adapter_image_log = v.findViewById(R.id.adapter_image_log);
        adapter_text_log = v.findViewById(R.id.adapter_text_log);
        kitchenFrame = v.findViewById(R.id.kitchenFrame);
        amount = v.findViewById(R.id.amount);
        toolbar = v.findViewById(R.id.toolbar);

        // The note menu: print, client and the list of actions, shown or hidden per note.
        if (toolbar.getMenu().size() == 0)
            toolbar.inflateMenu(R.menu.adapter_note_menu);

        lightMode = Integer.parseInt(LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.NOTE_DISPLAY_BY, "0")) == 1;
    }
}
