/*
 * Lists the attribute entries of one base order line in a RecyclerView and lets the user edit or
 * remove them. Each row's ViewHolder wires a long click to cancel and remove the entry. It wires a
 * click to open either an option-choice dialog or a quantity-and-comment prompt, with the allowed
 * extra quantity taken from the MenuSelectionInterface. Edits and removals are reported back
 * through that interface, and the noteTicket records cancellations. Row drawing in setView
 * recurses into each entry's own attributes. The highlighted row comes from a static position
 * shared by every instance of the adapter.
 */
package com.evvador.adapter.productoptions;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.PromptDoubleDialog;
import com.evvador.dialogs.productoptions.ChooseProductOptionDialog;
import com.evvador.dialogs.productoptions.MenuSelectionInterface;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import java.util.ArrayList;

public class SelectedMenuProductAdapter extends RecyclerView.Adapter<SelectedMenuProductAdapter.ViewHolder> {

    public static String TAG = "ProductOptionAdapter";

    private final Context activity;

    private final OrderDetail baseItem;

    private final NoteTicket noteTicket;

    private final MenuSelectionInterface menuSelectionInterface;



    /**
     * Position of the highlighted row. Because it is static, it is shared by all instances, so
     * constructing a new adapter resets it to 0 for any other live adapter as well.
     */
    private static int current;

    public SelectedMenuProductAdapter(Context activity, NoteTicket noteTicket, OrderDetail baseItem, MenuSelectionInterface menuSelectionInterface) {
        this.activity = activity;

        this.baseItem = baseItem;

        this.noteTicket = noteTicket;

        this.menuSelectionInterface = menuSelectionInterface;

        // A fresh adapter starts with the first row highlighted.
        SelectedMenuProductAdapter.current = 0;


    }

    /**
     * Moves the highlight to the given position and redraws every row, since both the old and the
     * new highlighted rows change background.
     */
    public void cNotifyDataSetChanged(int position) {
        SelectedMenuProductAdapter.current = position;
        super.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_order, parent, false);
        return new ViewHolder(view, activity);
    }

    /**
     * Returns the base item's attribute list, the same source that getItemCount and
     * onBindViewHolder read, so changes made through it appear after a notify call.
     */
    public ArrayList<OrderDetail> getItems() {
        return this.baseItem.getAttributes();
    }

    public OrderDetail getBaseItem() {
        return this.baseItem;
    }

    @Override
    public int getItemCount() {
        return this.baseItem.getAttributes().size();
    }


    @Override
    public void onBindViewHolder(SelectedMenuProductAdapter.ViewHolder holder, int position) {
        // The attribute list is indexed directly, so it must not change size without a matching
        // notify call, or this lookup can go out of range.
        OrderDetail item = this.baseItem.getAttributes().get(position);
        holder.bindItem(item);
        // The bound entry is stored as the row view's tag so code holding only the view can reach
        // it.
        holder.itemView.setTag(item);
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        Context context;

        TextView quantity, name, price, comment;
        LinearLayout layout;
        LinearLayout mainLayout;

        ViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            this.context = context;

            name = itemView.findViewById(R.id.adapter_order_name);
            comment = itemView.findViewById(R.id.adapter_order_comment);
            quantity = itemView.findViewById(R.id.adapter_order_quantity);
            price = itemView.findViewById(R.id.adapter_order_price);
            layout = itemView.findViewById(R.id.adapter_layout_content);
            mainLayout = itemView.findViewById(R.id.adapter_main_layout);

        }



        private void bindItem(OrderDetail item) {

            // A long click records the entry as a cancellation on the ticket, removes it from the
            // list and notifies the RecyclerView before telling the listener. The list entry is
            // removed first, so both the remove and the notify read the same getAdapterPosition
            // value.
            mainLayout.setOnLongClickListener(v -> {
                noteTicket.addCancellation(item);
                SelectedMenuProductAdapter.this.baseItem.getAttributes().remove(getAdapterPosition());
                SelectedMenuProductAdapter.this.notifyItemRemoved(getAdapterPosition());
                menuSelectionInterface.onDelete(item);
                return true;
            });

            mainLayout.setOnClickListener(v -> {
                // The extra quantity the category still allows, as reported by the listener. Both
                // dialogs use it.
                int maxQty = menuSelectionInterface.getMaxQtyForCategory(baseItem, item);

                Debug.d(TAG, "chooseOption = " + item.getOrderable().getShortName());
                Debug.d(TAG, "maxQty = " + maxQty);

                // Entries whose orderable type is 1 get the option-choice dialog. The limit passed
                // is maxQty when positive, otherwise the entry's own quantity: with maxQty 0 and
                // quantity 2, the limit is 2.
                if (item.getOrderable().getType() == 1) {
                    new ChooseProductOptionDialog(context, item, true, maxQty > 0 ? maxQty : item.getQuantity()) {
                        @Override
                        public void onNext(int position, OrderDetail orderDetail) {

                        }

                        @Override
                        public void onValid(boolean isUpdate, OrderDetail orderDetail) {
                            // After a confirmed choice, the listener gets the updated detail and
                            // every row is redrawn.
                            SelectedMenuProductAdapter.this.menuSelectionInterface.onUpdate(orderDetail);
                            SelectedMenuProductAdapter.this.notifyDataSetChanged();
                        }
                    };
                } else {

                    // Other entries get a two-field prompt prefilled with the current quantity
                    // (numeric input) and comment (text input).
                    new PromptDoubleDialog(activity, null,
                            activity.getString(R.string.quantity),
                            activity.getString(R.string.comment),
                            String.valueOf(item.getQuantity()), item.getComment(),
                            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_TEXT) {
                        @Override
                        public boolean onOkClicked(String input, String input2) {
                            try {
                                // The comment is saved before the quantity is parsed. It stays on
                                // the entry even when the number is invalid or rejected, though no
                                // update or redraw follows in that case.
                                item.setComment(input2);

                                int quantity = Integer.valueOf(input);

                                // The new quantity may exceed the current one by at most maxQty:
                                // with quantity 2 and maxQty 1, entering 3 is accepted and 4 shows
                                // the limit message. Zero or negative values are ignored without
                                // any message.
                                if (quantity > (item.getQuantity() + maxQty)) {
                                    Toast.makeText(getContext(), getContext().getString(R.string.maximum_entry_exceed), Toast.LENGTH_LONG).show();
                                } else if (quantity > 0) {
                                    item.setRQuantity(Integer.valueOf(input));
                                    SelectedMenuProductAdapter.this.menuSelectionInterface.onUpdate(item);
                                    SelectedMenuProductAdapter.this.notifyDataSetChanged();
                                }
                            } catch (NumberFormatException e) {
                                Debug.e("MyDialog", "NumberFormatException", e);
                            }
                            // Returns true on every path, including invalid input.
                            return true;
                        }
                    }.show();
                }
            });

            // Draws the row using the static highlight position compared against this holder's
            // current adapter position.
            setView(context, this, item, current, getAdapterPosition());

        }

        /**
         * Fills one row and, recursively, its sub-entries. Sub-rows receive the parent's position,
         * so they share its highlight or stripe colour.
         */
        private void setView(Context context, SelectedMenuProductAdapter.ViewHolder holder, OrderDetail item, int current, int position) {

            // The highlighted row takes precedence. Otherwise even positions are grey and odd ones
            // white, giving alternating stripes.
            if (current == position) {
                holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryContainer));
            } else if (position % 2 == 0) {
                holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
            } else {
                holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            }

            holder.quantity.setText(String.format("%d", item.getQuantity()));

            holder.name.setText(item.getOrderable().getShortName());

            // A non-zero dynamic price is shown with a leading plus sign and the merchant currency
            // symbol. A price of zero hides the price view.
            float dynamicPrice = item.getDynamicTotalTTC(false);
            if (dynamicPrice != 0) {
                String priceStr = "+" + Tools.roundDecimals(context, dynamicPrice) + MerchantAccount.Companion.getInstance().currency.getSymbol();
                holder.price.setVisibility(View.VISIBLE);
                holder.price.setText(priceStr);
            } else {
                holder.price.setVisibility(View.GONE);
            }

            // Comment and sub-items
            holder.layout.removeAllViews();
            // Row views are recycled, so the container and comment are cleared and hidden before
            // being filled again. Otherwise a row could show an earlier entry's sub-items or
            // comment.
            holder.layout.setVisibility(View.GONE);
            holder.comment.setVisibility(View.GONE);

            // Requires a non-null comment; an empty one leaves the view hidden.
            if (!item.getComment().isEmpty()) {
                holder.comment.setText(item.getComment());
                holder.comment.setVisibility(View.VISIBLE);
            }

            if (item.getAttributes().isEmpty()) {
                holder.layout.setVisibility(View.GONE);
            } else {
                for (OrderDetail subItem : item.getAttributes()) {
                    // Sub-entries use the adapter_order_detail layout wrapped in a new ViewHolder,
                    // so that layout must carry the same view ids this holder looks up.
                    View view = View.inflate(context, R.layout.adapter_order_detail, null);
                    ViewHolder viewHolder = new ViewHolder(view, context);
                    setView(context, viewHolder, subItem, current, position);
                    holder.layout.addView(view);
                }
                holder.layout.setVisibility(View.VISIBLE);
            }
        }
    }
}
