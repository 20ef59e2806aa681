// Stand-in for the datatable view library's DataTable (ir.androidexception.datatable, not served
// here): a view showing a header row and a scrolling list of rows, with columns sized by the
// header's weights. Nothing is drawn until inflate() is called.
package ir.androidexception.datatable;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ir.androidexception.datatable.enums.Gravity;
import ir.androidexception.datatable.model.DataTableComplexRow;
import ir.androidexception.datatable.model.DataTableHeader;
import ir.androidexception.datatable.model.DataTableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The setters only store the header, its gravity and the rows, so changes made after inflate()
 * stay hidden until inflate() runs again. inflate() turns each row into a horizontal LinearLayout
 * of TextViews, each with 8dp padding scaled by screen density and sized by its column weight.
 * Only the body rows sit in a ScrollView, which takes the height left below the header.
 */
public class DataTable extends LinearLayout {

    private static final int CELL_PADDING_DP = 8;

    private DataTableHeader header;
    private Gravity headerGravity = Gravity.LEFT;
    private List<DataTableRow> rows = new ArrayList<>();

    public DataTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setHeader(DataTableHeader header) {
        this.header = header;
    }

    public void setHeaderGravity(Gravity headerGravity) {
        this.headerGravity = headerGravity;
    }

    public void setRows(ArrayList<DataTableRow> rows) {
        this.rows = rows;
    }

    /**
     * Rebuilds every view from the header and rows set so far. A row with more values than the
     * header has columns gets weight 1 for the extra cells.
     */
    public void inflate(Context context) {
        removeAllViews();
        List<Integer> weights = header != null ? header.getWeights() : new ArrayList<>();

        if (header != null) {
            LinearLayout headerRow = createRow(context, header.getItems(), weights);
            headerRow.setGravity(headerGravity.getAndroidGravity() | android.view.Gravity.CENTER_VERTICAL);
            addView(headerRow);
        }

        ScrollView scrollView = new ScrollView(context);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        for (DataTableRow row : rows) {
            LinearLayout rowView = createRow(context, row.getValues(), weights);
            if (row.getOnClickListener() != null) {
                rowView.setClickable(true);
                rowView.setOnClickListener(row.getOnClickListener());
            }
            body.addView(rowView);
        }
        scrollView.addView(body, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    private LinearLayout createRow(Context context, List<DataTableComplexRow> cells, List<Integer> weights) {
        int padding = Math.round(CELL_PADDING_DP * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < cells.size(); i++) {
            DataTableComplexRow cell = cells.get(i);
            TextView textView = new TextView(context);
            textView.setText(cell.getText());
            textView.setTypeface(textView.getTypeface(), cell.getTypefaceStyle());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, cell.getFontSizeSp());
            textView.setGravity(cell.getGravity().getAndroidGravity() | android.view.Gravity.CENTER_VERTICAL);
            if (cell.getColor() != null)
                textView.setTextColor(cell.getColor());
            textView.setPadding(padding, padding, padding, padding);
            int weight = i < weights.size() ? weights.get(i) : 1;
            row.addView(textView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        }
        return row;
    }
}
