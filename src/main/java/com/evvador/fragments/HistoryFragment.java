package com.evvador.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.activities_procedure.HistoryProcedure;
import com.evvador.adapter.TicketAdapter;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.GetTicketsFilter;
import com.evvador.datas.NoteTicket;
import com.evvador.dialogs.TimeRangeDialog;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The closed tickets of this device, newest first, page by page: either the tickets or the
 * invoices, over a range of service dates or all of them, optionally narrowed to a reference.
 * The actions on a ticket (print, client, reversal...) come from the rows of TicketAdapter.
 */
public class HistoryFragment extends Fragment {

    public static final String TAG = "HistoryFragment";

    /** Tickets read per page. */
    private static final int PAGE_SIZE = 30;

    /** Values of the document type of GetTicketsFilter. */
    private static final int TYPE_TICKETS = 1;
    private static final int TYPE_INVOICES = 2;

    private TicketAdapter ticketAdapter;
    private RecyclerView ticketsView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;
    private MaterialButton dateFilter;
    private HistoryProcedure historyProcedure;

    private int typeDocument = TYPE_TICKETS;
    // service dates, yyyy-MM-dd; null for no bound
    private String fromDate = null, toDate = null;
    private String reference = null;
    // incremented by every new search, so a page read for an older search is dropped
    private int generation = 0;
    private boolean lastPageReached = false;

    public HistoryFragment() {
    }

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    public HistoryProcedure getHistoryProcedure() {
        return historyProcedure;
    }

    public TicketAdapter getAdapterForTickets() {
        return ticketAdapter;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        MyAppCompatActivity activity = (MyAppCompatActivity) requireActivity();
        historyProcedure = new HistoryProcedure(activity);

        ticketsView = view.findViewById(R.id.listViewTickets);
        emptyView = view.findViewById(R.id.emptyViewTextView);
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        dateFilter = view.findViewById(R.id.dateFilter);
        MaterialButtonToggleGroup documentToggle = view.findViewById(R.id.toggleDocument);

        // The layout manager comes first: TicketAdapter wires its paging on it.
        ticketsView.setLayoutManager(new LinearLayoutManager(activity));
        ticketAdapter = new TicketAdapter(activity, ticketsView, R.layout.adapter_note);
        ticketAdapter.setOnLoadMoreListener(this::loadNextPage);
        ticketsView.setAdapter(ticketAdapter);

        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorOnPrimaryContainer);

        documentToggle.check(R.id.buttonTickets);
        documentToggle.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (!isChecked)
                return;
            typeDocument = checkedId == R.id.buttonInvoices ? TYPE_INVOICES : TYPE_TICKETS;
            onRefresh();
        });

        dateFilter.setOnClickListener(v -> new TimeRangeDialog(requireContext()) {
            @Override
            public void onValid(Date from, Date to) {
                fromDate = Tools.millisToString(from.getTime(), Tools.DATE_PATTERN);
                toDate = Tools.millisToString(to.getTime(), Tools.DATE_PATTERN);
                onRefresh();
            }
        }.show());
        // A long press goes back to every date.
        dateFilter.setOnLongClickListener(v -> {
            fromDate = null;
            toDate = null;
            onRefresh();
            return true;
        });

        refreshDateLabel();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host's toolbar becomes the action bar that carries the search and help menu.
        MyAppCompatActivity activity = (MyAppCompatActivity) requireActivity();
        MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                activity.getSupportActionBar().setTitle(R.string.history);
            }
        }

        onRefresh();
    }

    /**
     * Looks for the tickets or invoices whose reference contains the query; an empty query lists
     * them all again.
     */
    public void onClickOnSearch(String query) {
        Debug.d(TAG, "onClickOnSearch() is called / query = " + query);
        reference = (query == null || query.trim().isEmpty()) ? null : query.trim();
        onRefresh();
    }

    /**
     * Reads the first page again with the current criteria.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void onRefresh() {
        if (ticketAdapter == null)
            return;
        generation++;
        lastPageReached = false;
        refreshDateLabel();
        ticketAdapter.getItems().clear();
        ticketAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(true);
        load(0, generation);
    }

    private void loadNextPage() {
        if (lastPageReached)
            return;
        // Called while the list scrolls: the list is changed once the scroll pass is over.
        final int loadGeneration = generation;
        ticketsView.post(() -> {
            if (loadGeneration != generation)
                return;
            final int offset = ticketAdapter.getItems().size();
            // A null row shows the loading row at the end until the page arrives.
            ticketAdapter.getItems().add(null);
            ticketAdapter.notifyItemInserted(offset);
            load(offset, loadGeneration);
        });
    }

    private void load(final int offset, final int loadGeneration) {
        final GetTicketsFilter filter = new GetTicketsFilter(fromDate, toDate, -1, " >= " + NoteTicket.CLOSED, 0, true,
                0L, 0L, 0L, reference, new int[]{offset, PAGE_SIZE}, typeDocument);

        Observable.Companion.fromCallable(
                () -> MyApplication.getInstance().getDatabase().noteHelper.getAll(filter),
                tickets -> {
                    onLoaded(tickets, loadGeneration);
                    return null;
                },
                throwable -> {
                    Debug.e(TAG, "Throwable " + throwable.getMessage());
                    onLoaded(new ArrayList<>(), loadGeneration);
                    return null;
                });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void onLoaded(List<NoteTicket> tickets, int loadGeneration) {
        if (!isAdded() || loadGeneration != generation)
            return;

        swipeRefreshLayout.setRefreshing(false);

        // Drops the loading row of a next page.
        ArrayList<NoteTicket> items = ticketAdapter.getItems();
        if (!items.isEmpty() && items.get(items.size() - 1) == null) {
            items.remove(items.size() - 1);
            ticketAdapter.notifyItemRemoved(items.size());
        }

        int start = items.size();
        items.addAll(tickets);
        ticketAdapter.notifyItemRangeInserted(start, tickets.size());

        lastPageReached = tickets.size() < PAGE_SIZE;
        ticketAdapter.setLoaded();

        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        ticketsView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void refreshDateLabel() {
        if (dateFilter == null)
            return;
        if (fromDate == null) {
            dateFilter.setText(R.string.office_all_dates);
        } else {
            String from = Tools.datePatternToPattern(fromDate, Tools.DATE_PATTERN, Tools.STRING_SHORT_DATE_PATTERN);
            String to = Tools.datePatternToPattern(toDate, Tools.DATE_PATTERN, Tools.STRING_SHORT_DATE_PATTERN);
            dateFilter.setText(from.equals(to) ? from : from + " - " + to);
        }
    }
}
