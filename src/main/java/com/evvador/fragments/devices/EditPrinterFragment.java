/*
 * Shows the printers stored by PrinterHelper in a RecyclerView and routes each row's actions.
 * refresh reloads the list from the database and attaches an activation callback to each printer.
 * edit, delete and sync open a form, a confirm dialog or a SyncPrinterTask, and their success
 * callbacks all end in changed, which reinitializes the print service before reloading.
 * PrinterHolder binds the rows, and its click handlers call back into the fragment.
 */
package com.evvador.fragments.devices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Observable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.BR;
import com.evvador.R;
import com.evvador.asynctask.multipos.SyncPrinterTask;
import com.evvador.database.PrinterHelper;
import com.evvador.databinding.PrinterAdapterBinding;
import com.evvador.datas.MyPrinter;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.PrinterFormDialog;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;

/**
 * The printers of this till, one PrinterAdapterBinding row each: the switch turns a printer on or
 * off, edit and the add button open the printer form, delete asks first, sync brings a printer
 * copied from the multi-till server in line with it. The print service reloads after each change.
 */
public class EditPrinterFragment extends Fragment {

    /**
     * Backing list for the anonymous adapter; refresh refills it in place.
     */
    private final ArrayList<MyPrinter> printers = new ArrayList<>();
    /**
     * Fetched when the fragment object is constructed, so MyApplication and its database must
     * exist by then.
     */
    private final PrinterHelper printerHelper = MyApplication.getInstance().getDatabase().printerHelper;
    private RecyclerView.Adapter<PrinterHolder> adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_printer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.printer_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // The adapter reads printers directly, so it has to be notified after each refresh.
        adapter = new RecyclerView.Adapter<PrinterHolder>() {
            @NonNull
            @Override
            public PrinterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new PrinterHolder(PrinterAdapterBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull PrinterHolder holder, int position) {
                holder.bind(printers.get(position));
            }

            @Override
            public int getItemCount() {
                return printers.size();
            }
        };
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.addPrinter).setOnClickListener(v -> edit(null));
        // Runs after the adapter is set, because refresh calls notifyDataSetChanged on it without
        // a null check.
        refresh();
    }

    private void refresh() {
        printers.clear();
        // Each refresh loads new printer objects, so callbacks are attached again to these. The
        // objects from the previous load, with their callbacks, are no longer in the list.
        printers.addAll(printerHelper.get(false));
        for (MyPrinter printer : printers) {
            printer.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    // the binding also sets the value it shows: only a change is stored
                    if (propertyId == BR.activated && printerHelper.setActivated(printer.getId(), printer.isActivated()))
                        MyApplication.getInstance().getPrintService().initialize(null);
                }
            });
        }
        // Rebinds all rows, since the whole list may have changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reinitializes the print service first so it works from the saved printers, then reloads the
     * list.
     */
    private void changed() {
        MyApplication.getInstance().getPrintService().initialize(null);
        refresh();
    }

    private void edit(MyPrinter printer) {
        new PrinterFormDialog(requireActivity(), printer) {
            @Override
            public void onSaved() {
                // The form calls this after a save, for both a new printer and an edited one.
                changed();
            }
        }.show();
    }

    private void delete(MyPrinter printer) {
        new ConfirmDialog(R.string.valid, R.string.back, printer.getName(), getString(R.string.confirm_delete), requireActivity()) {
            @Override
            public void onValid() {
                // Deletes by id, then changed reloads the list so the row disappears.
                printerHelper.delete(printer.getId());
                changed();
            }

            @Override
            public void onCancel() {
            }
        }.show();
    }

    private void sync(MyPrinter printer) {
        new SyncPrinterTask() {
            @Override
            public void onUpdate(MyPrinter origin) {
                // An update and a deletion from the sync both change the stored printers, so both
                // reload the list.
                changed();
            }

            @Override
            public void onDelete() {
                changed();
            }

            @Override
            public void onError() {
                // On error nothing is reloaded; only a short retry message is shown.
                Toast.makeText(requireActivity(), R.string.error_retry, Toast.LENGTH_SHORT).show();
            }
        }.execute(requireActivity(), printer);
    }

    private class PrinterHolder extends RecyclerView.ViewHolder {
        private final PrinterAdapterBinding binding;

        PrinterHolder(PrinterAdapterBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * executePendingBindings applies the new printer at once, so a recycled row does not
         * briefly show the previous printer's values.
         */
        void bind(MyPrinter printer) {
            binding.setPrinter(printer);
            binding.executePendingBindings();
            // Listeners are set again on each bind because a recycled holder may now show another
            // printer.
            binding.editLog.setOnClickListener(v -> edit(printer));
            binding.deleteLog.setOnClickListener(v -> delete(printer));
            binding.syncLog.setOnClickListener(v -> sync(printer));
        }
    }
}
