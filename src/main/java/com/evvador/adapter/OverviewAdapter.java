package com.evvador.adapter;

import com.evvador.datas.NoteTicket;

import java.util.ArrayList;

/**
 * An adapter showing notes, whose list can be read back.
 */
public interface OverviewAdapter {
    ArrayList<NoteTicket> getItems();
}
