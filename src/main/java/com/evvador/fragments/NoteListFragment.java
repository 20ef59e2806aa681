/*
 * Lists the note tickets of one level in a grid and refreshes them through GetNotesTask. The level
 * and tab position come from fragment arguments, and the column count and item layout come from
 * the note display preference. Notes load when the view is created, unless the multi-POS client is
 * active, and again on each swipe refresh. Results reach setNotes on the UI thread; it refills the
 * adapter, reports the count to the activity's tab and switches between the list and the empty
 * view. Tapping a note passes it to HomeActivity.selectItemIndex.
 */
package com.evvador.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvador.R;
import com.evvador.activities.HomeActivity;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.adapter.TicketAdapter;
import com.evvador.asynctask.multipos.GetNotesTask;
import com.evvador.datas.NoteTicket;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.Debug;
import com.evvador.utility.ItemClickSupport;
import com.evvador.utility.MyApplication;
import com.evvador.utility.NpaGridLayoutManager;
import com.evvador.utility.TabUpdateNoteInterface;

import java.util.ArrayList;

public class NoteListFragment extends Fragment {
    public static final String TAG = "NoteListFragment";

    private TicketAdapter notesAdapter;
    /**
     * Level sent to GetNotesTask and used to pick the empty text; it stays 0 when there are no
     * arguments, and defaults to NoteTicket.ONGOING when arguments exist without it.
     */
    private int level;
    private RecyclerView notesView;
    /**
     * Tab index reported back with the note count through TabUpdateNoteInterface.
     */
    private int position;
    private LinearLayout emptyView;
    private TextView emptyViewTextView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.d(TAG, "onCreateView() is called " + this);
        View view = layoutInflater.inflate(R.layout.notes_list_view, container, false);

        notesView = view.findViewById(R.id.listView1);
        notesView.setLayoutManager(new NpaGridLayoutManager(getActivity(), getGridCount()));
        notesView.setHasFixedSize(true);

        notesAdapter = new TicketAdapter((MyAppCompatActivity) requireActivity(), notesView, getLayoutNote());
        // The click handler casts the host to HomeActivity, so any other host activity makes a
        // click throw.
        ItemClickSupport.addTo(notesView).setOnItemClickListener((recyclerView, pos, v) -> ((HomeActivity) getActivity()).selectItemIndex(getActivity(), notesAdapter.getItem(pos)));
        notesView.setAdapter(notesAdapter);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        emptyView = view.findViewById(R.id.emptyView);
        emptyViewTextView = view.findViewById(R.id.emptyViewTextView);
        // Pull-to-refresh reruns loadData, which is the only load path in this class while the
        // multi-POS client is active.
        mSwipeRefreshLayout.setOnRefreshListener(this::loadData);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorOnPrimaryContainer);

        // Arguments are read before onViewCreated runs the first load, so loadData sees the right
        // level.
        Bundle args = getArguments();
        if (args != null) {
            level = getArguments().getInt("someLevel", NoteTicket.ONGOING);
            position = getArguments().getInt("position", 0);
        }
        Debug.d(TAG, "onCreateView() is finished" + this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getContext() != null) {
            Debug.traceLog(getContext(), TAG, "onDestroyView() is called " + this.toString());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Debug.d(TAG, "onViewCreated() is called" + this);
        // With an active multi-POS client the list stays empty until a refresh or a call to
        // setNotes.
        if (!MultiPosClientService.isMultiposClientActive(getContext())) {
            loadData();
        }
        Debug.d(TAG, "onViewCreated() is finished" + this);
    }

    private int getLayoutNote() {
        // The preference is stored as a string, so a non-numeric value makes parseInt throw; 1
        // selects the light layout and any other number the standard one.
        int value = Integer.parseInt(LocalPreferenceManager.getInstance(getContext()).getString(LocalPreferenceConstant.NOTE_DISPLAY_BY, "0"));

        return value == 1 ? R.layout.adapter_note_light : R.layout.adapter_note;
    }

    private int getGridCount() {
        int value = Integer.parseInt(LocalPreferenceManager.getInstance(getContext()).getString(LocalPreferenceConstant.NOTE_DISPLAY_BY, "0"));

        int gridNotes = getResources().getInteger(R.integer.grid_notes);
        // Light mode tries its own column count and keeps the standard count if that resource
        // lookup throws.
        if (value == 1) {
            try {
                gridNotes = getResources().getInteger(R.integer.grid_notes_light);
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }
        }
        return gridNotes;
    }

    /**
     * Shows the refresh spinner, then fetches the notes for the logged-in operator at this level;
     * success hands them to setNotes, and failure only stops the spinner.
     */
    public void loadData() {
        try {
            // throws IllegalStateException when the fragment is detached
            requireActivity();
            Debug.d(TAG, "loadData() is called");
            mSwipeRefreshLayout.setRefreshing(true);

            new GetNotesTask(requireActivity(), MyApplication.getInstance().getUserLogManager().getLoggedOperatorID()) {
                @Override
                public void onSuccess(@NonNull ArrayList<NoteTicket> result) {
                    // The callback can arrive after the fragment is detached; requireActivity then
                    // throws and the result is only logged.
                    try {
                        requireActivity().runOnUiThread(() -> setNotes(result));
                    } catch (Exception e) {
                        Debug.e(TAG, "Exception " + e.getMessage());
                    }
                }

                @Override
                public void onError() {
                    try {
                        requireActivity().runOnUiThread(() -> mSwipeRefreshLayout.setRefreshing(false));
                    } catch (Exception e) {
                        Debug.e(TAG, "Exception " + e.getMessage());
                    }
                }
            }.launch(level);
        } catch (IllegalStateException e) {
            Debug.e(TAG, "IllegalStateException " + e.getMessage());
        }
    }

    /**
     * Changes the blocked flag of one note and redraws; an id the adapter cannot resolve ends in a
     * logged exception, and before the view exists the call does nothing.
     */
    public void setLocked(long idNote, boolean blocked) {
        if (notesAdapter != null) {
            try {
                NoteTicket noteTicket = notesAdapter.getItemById(idNote);
                noteTicket.blocked = blocked;
                notesAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                if (getContext() != null) {
                    Debug.traceLog(getContext(), TAG, "Exception " + e.getMessage());
                }
            }
        }
    }

    protected void setNotes(ArrayList<NoteTicket> notes) {
        Debug.traceSuperAdmin(requireContext(), TAG, "setNotes() is called / level = " + level);
        mSwipeRefreshLayout.setRefreshing(false);

        try {
            // The list is cleared and refilled in place rather than replaced, with a redraw after
            // each step.
            notesAdapter.getItems().clear();
            notesAdapter.notifyDataSetChanged();
            notesAdapter.getItems().addAll(notes);
            notesAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Debug.traceLog(getContext(), TAG, "Exception " + e.getMessage());
        }

        try {
            ((TabUpdateNoteInterface) getActivity()).onUpdateTab(position, notesAdapter.getItems().size());
        } catch (Exception e) {
            Debug.traceLog(getContext(), TAG, "Exception " + e.getMessage());
        }

        try {
            // With no notes the list is hidden and the empty view explains why: ONGOING gets its
            // own text, and every other level gets the payable text.
            if (notesAdapter.getItems().isEmpty()) {
                notesView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if (level == NoteTicket.ONGOING) {
                    emptyViewTextView.setText(R.string.no_note_ongoing);
                } else {
                    emptyViewTextView.setText(R.string.no_note_payable);
                }
            } else {
                notesView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Debug.traceLog(getContext(), TAG, "Exception " + e.getMessage());
        }

        Debug.d(TAG, "setNotes() end");
    }
}
