// Stand-in for the datatable view library's Gravity (ir.androidexception.datatable, not served
// here): the horizontal alignment of a cell.
package ir.androidexception.datatable.enums;

public enum Gravity {
    LEFT(android.view.Gravity.START),
    RIGHT(android.view.Gravity.END);

    private final int androidGravity;

    Gravity(int androidGravity) {
        this.androidGravity = androidGravity;
    }

    public int getAndroidGravity() {
        return androidGravity;
    }
}
