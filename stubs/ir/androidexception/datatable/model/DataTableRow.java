// Stand-in for the datatable view library's DataTableRow (ir.androidexception.datatable, not
// served here): the cells of one table row and its click listener.
package ir.androidexception.datatable.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DataTableRow {

    private final List<DataTableComplexRow> values;
    private final View.OnClickListener onClickListener;

    private DataTableRow(List<DataTableComplexRow> values, View.OnClickListener onClickListener) {
        this.values = values;
        this.onClickListener = onClickListener;
    }

    public List<DataTableComplexRow> getValues() {
        return values;
    }

    /**
     * Null when the row is read-only.
     */
    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public static class Builder {

        private final List<DataTableComplexRow> values = new ArrayList<>();
        private View.OnClickListener onClickListener;

        public Builder value(DataTableComplexRow value) {
            values.add(value);
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        public DataTableRow build() {
            return new DataTableRow(values, onClickListener);
        }
    }
}
