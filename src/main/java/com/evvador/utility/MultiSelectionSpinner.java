package com.evvador.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.evvador.datas.Rubric;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner choosing several rubrics: a tap opens a list with a check box per rubric, and the
 * spinner shows the names of the checked ones, comma separated.
 */
public class MultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

    private final List<Rubric> items = new ArrayList<>();
    private boolean[] selection = new boolean[0];
    private final ArrayAdapter<String> simpleAdapter;

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        simpleAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(simpleAdapter);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (which >= 0 && which < selection.length) {
            selection[which] = isChecked;
            showSelection();
        }
    }

    @Override
    public boolean performClick() {
        String[] names = new String[items.size()];
        for (int i = 0; i < items.size(); i++)
            names[i] = items.get(i).getName();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(names, selection, this)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    /**
     * Replaces the rubrics offered; none is checked.
     */
    public void setItems(List<Rubric> rubrics) {
        items.clear();
        items.addAll(rubrics);
        selection = new boolean[items.size()];
        showSelection();
    }

    /**
     * Checks the rubrics whose id is in the list and unchecks the others. Ids of rubrics not
     * offered are ignored.
     */
    public void setSelection(List<Long> ids) {
        for (int i = 0; i < items.size(); i++)
            selection[i] = ids != null && ids.contains(items.get(i).getId());
        showSelection();
    }

    /**
     * Ids of the checked rubrics, in the order they are offered.
     */
    public List<Long> getSelectedItems() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (selection[i])
                ids.add(items.get(i).getId());
        return ids;
    }

    private void showSelection() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (selection[i]) {
                if (text.length() > 0)
                    text.append(", ");
                text.append(items.get(i).getName());
            }
        }
        simpleAdapter.clear();
        simpleAdapter.add(text.toString());
    }
}
