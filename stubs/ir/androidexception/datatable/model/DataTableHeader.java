// Stand-in for the datatable view library's DataTableHeader (ir.androidexception.datatable, not
// served here): the header cells and the weight of each column.
package ir.androidexception.datatable.model;

import java.util.ArrayList;
import java.util.List;

public class DataTableHeader {

    private final List<DataTableComplexRow> items;
    private final List<Integer> weights;

    private DataTableHeader(List<DataTableComplexRow> items, List<Integer> weights) {
        this.items = items;
        this.weights = weights;
    }

    public List<DataTableComplexRow> getItems() {
        return items;
    }

    /**
     * One weight per column, in column order.
     */
    public List<Integer> getWeights() {
        return weights;
    }

    public static class Builder {

        private final List<DataTableComplexRow> items = new ArrayList<>();
        private final List<Integer> weights = new ArrayList<>();

        public Builder item(DataTableComplexRow item, int weight) {
            items.add(item);
            weights.add(weight);
            return this;
        }

        public DataTableHeader build() {
            return new DataTableHeader(items, weights);
        }
    }
}
