/*
 * Builds and edits the lines of the note held in ticketToEdit. onOrderableSelected clones a picked
 * orderable into a new OrderDetail. It then sends that line through the menu dialog, the options
 * dialog, or a price or quantity prompt, and addDetail, showOptions' onValid or
 * onValidMenuSelection puts it into the note. showLineMenu offers only the actions a line allows,
 * and onLineAction hands the chosen one to its handler. Every path that changes the note sets
 * modified and then calls the subclass's refresh(), so the screen is redrawn after each change.
 */
package com.evvador.activities;

import android.text.InputType;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.Product;
import com.evvador.datas.ProductBarcode;
import com.evvador.datas.TypeFree;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.DialogChoiceTypeFree;
import com.evvador.dialogs.MyListDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.dialogs.productoptions.ChooseMenuProductDialogFragment;
import com.evvador.dialogs.productoptions.ChooseProductOptionDialog;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.drawer_utility.MyIcons;
import com.nf_525.tracing.NF525_Events;
import com.nf_525.tracing.TracingDatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lines of the note in ticketToEdit, for the screens that take one (TakeNoteActivity, and
 * TakeOrderActivity for a web order): a product picked becomes a line, and a line's menu changes
 * its quantity, comment, discount or options, offers it, or deletes it. refresh() shows the note
 * again after each change; modified tells it changed.
 */
public abstract class NoteLinesActivity extends MyAppCompatActivity implements ChooseMenuProductDialogFragment.DialogMenuSelectionInterface {

    private static final String TAG = "NoteLinesActivity";

    // Actions of a line's menu
    private static final int LINE_MORE = 1;
    /**
     * Each value is the id of a MyListOption and comes back through onListItemClick(int) to the
     * switch in onLineAction, so the values must stay distinct.
     */
    private static final int LINE_LESS = 2;
    private static final int LINE_QUANTITY = 3;
    private static final int LINE_COMMENT = 4;
    private static final int LINE_DISCOUNT = 5;
    private static final int LINE_FREE = 6;
    private static final int LINE_OPTIONS = 7;
    private static final int LINE_DELETE = 8;

    /**
     * Set to true by every change below and never reset here, so it stays true once anything has
     * changed.
     */
    protected boolean modified = false;

    /**
     * Called only after the note has already been changed, so an implementation can redraw
     * straight from ticketToEdit.
     */
    protected abstract void refresh();

    /** Whether a line's menu offers the line free. */
    protected boolean offersFreeLines() {
        return true;
    }

    private OrderDetail newDetail(Orderable orderable) {
        int codeDevice = LocalPreferenceManager.getInstance(this).getInteger(LocalPreferenceConstant.prefix, 1);
        return new OrderDetail(OrderDetail.DEFAULT_ID, codeDevice,
                MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(),
                ticketToEdit.getNLines() + 1, Tools.now(), orderable, 1, 0F, OrderDetail.ORIGIN_IN, "");
    }

    /**
     * A product was picked (or scanned, with its barcode). Menus and products with options open
     * their dialog first; a free price or a quantity with decimals is asked for.
     */
    protected void onOrderableSelected(Orderable source, ProductBarcode productBarcode) {
        // With no note there is nothing to add to, so the pick is ignored without a message.
        if (ticketToEdit == null)
            return;
        if (source.isBlocked()) {
            Toast.makeText(this, R.string.screens_product_blocked, Toast.LENGTH_SHORT).show();
            return;
        }
        // The grid's orderables are shared: the line takes its own copy.
        Orderable orderable;
        try {
            orderable = source.clone();
        } catch (CloneNotSupportedException e) {
            Debug.e(TAG, "CloneNotSupportedException " + e.getMessage());
            return;
        }
        // The line is built before the barcode is handled because handleVariations works on the
        // line. A barcode whose variations it cannot handle drops the line after a toast.
        OrderDetail detail = newDetail(orderable);
        if (productBarcode != null) {
            // The barcode goes on the copy, so the shared grid orderable is left untouched.
            orderable.setProductBarcode(productBarcode);
            if (productBarcode.getVariations() != null && !productBarcode.getVariations().isEmpty() && !OrderDetail.handleVariations(detail)) {
                Toast.makeText(this, R.string.screens_unknown_variation, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The order of the checks matters. A menu or options product never reaches the price or
        // quantity prompts, and a free-price product with decimals is asked only for its price, so
        // its quantity stays as newDetail set it.
        if (orderable.getType() == Product.FORMULA_PRODUCT) {
            // The line is not added here: this activity implements the dialog's interface, and
            // onValidMenuSelection adds it when UPDATE is false.
            ChooseMenuProductDialogFragment.newInstance(ticketToEdit, detail, false).show(getSupportFragmentManager(), ChooseMenuProductDialogFragment.TAG);
        } else if (orderable.getType() == Product.OPTIONS_PRODUCT) {
            showOptions(detail, false);
        } else if (orderable.isFreePrice()) {
            new PromptDialog(this, R.string.screens_price, "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 0) {
                @Override
                public boolean onOkClicked(String input, boolean checked) {
                    // Text that parseFloat rejects returns false, and nothing is added.
                    Float price = parseFloat(input);
                    if (price == null)
                        return false;
                    orderable.setBasePrice(price);
                    addDetail(detail);
                    return true;
                }
            }.show();
        } else if (orderable.getDecimals() > 0) {
            new PromptDialog(this, R.string.screens_quantity, "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 0) {
                @Override
                public boolean onOkClicked(String input, boolean checked) {
                    Float quantity = parseFloat(input);
                    // The quantity must be above zero. It is rounded with Tools.round to the
                    // product's own number of decimals before the line is added.
                    if (quantity == null || quantity <= 0)
                        return false;
                    detail.setQuantityDecimal(Tools.round(quantity, orderable.getDecimals()));
                    addDetail(detail);
                    return true;
                }
            }.show();
        } else {
            addDetail(detail);
        }
    }

    /**
     * Trims the text and accepts a comma as the decimal separator, so " 2,5 " gives 2.5.
     * Unreadable text yields null instead of an exception, which the callers treat as invalid
     * input.
     */
    private static Float parseFloat(String input) {
        try {
            return Float.parseFloat(input.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Adds the line, or its quantity to an identical line still open.
     */
    private void addDetail(OrderDetail detail) {
        // Only lines without attributes may merge with an existing one. testCumul gives the index
        // of the matching line, and a negative value means none. A line with options always forces
        // a new line through -1.
        int index = detail.getAttributes().isEmpty() ? OrderDetail.testCumul(ticketToEdit, detail) : -1;
        if (index >= 0) {
            OrderDetail line = ticketToEdit.getDetails().get(index);
            // Merging adds the quantities, so picking a product again on an open line of 2 makes
            // it 3.
            line.setQuantity(line.getQuantity() + detail.getQuantity());
        } else {
            ticketToEdit.addDetail(detail);
        }
        modified = true;
        refresh();
    }

    /**
     * update is false for a new line and true when an existing line's options are edited.
     */
    private void showOptions(OrderDetail detail, boolean update) {
        new ChooseProductOptionDialog(this, detail, update, 0) {
            @Override
            public void onNext(int position, OrderDetail orderDetail) {
            }

            @Override
            public void onValid(boolean isUpdate, OrderDetail orderDetail) {
                // An edited line is already in the note, so only a new line is added; adding it
                // again would duplicate it.
                if (!isUpdate)
                    ticketToEdit.addDetail(orderDetail);
                modified = true;
                refresh();
            }
        }.show();
    }

    @Override
    public void onValidMenuSelection(boolean UPDATE, OrderDetail item) {
        // Same rule as showOptions: a line edited through LINE_OPTIONS is already in the note.
        if (!UPDATE)
            ticketToEdit.addDetail(item);
        modified = true;
        refresh();
    }

    protected void showLineMenu(OrderDetail detail) {
        ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();
        // Quantity, comment and options only change lines not yet sent to the kitchen.
        if (detail.isNotSended()) {
            options.add(new MyListDialog.MyListOption(LINE_MORE, getString(R.string.screens_line_more), null, null));
            options.add(new MyListDialog.MyListOption(LINE_LESS, getString(R.string.screens_line_less), null, null));
            options.add(new MyListDialog.MyListOption(LINE_QUANTITY, getString(R.string.screens_quantity), null, null));
            options.add(new MyListDialog.MyListOption(LINE_COMMENT, getString(R.string.screens_comment), null, MyIcons.Companion.getEdit()));
            int type = detail.getOrderable().getType();
            if (type == Product.FORMULA_PRODUCT || type == Product.OPTIONS_PRODUCT)
                options.add(new MyListDialog.MyListOption(LINE_OPTIONS, getString(R.string.screens_line_options), null, null));
        }
        // Discount and free are offered only for orderables that are not blocked. Delete is always
        // offered, so even sent lines can be removed.
        if (!detail.getOrderable().isBlocked()) {
            options.add(new MyListDialog.MyListOption(LINE_DISCOUNT, getString(R.string.screens_discount), null, null));
            if (offersFreeLines())
                options.add(new MyListDialog.MyListOption(LINE_FREE, getString(R.string.screens_free), null, MyIcons.Companion.getGift()));
        }
        options.add(new MyListDialog.MyListOption(LINE_DELETE, getString(R.string.screens_delete), null, MyIcons.Companion.getTrash()));

        MyListDialog dialog = new MyListDialog(this, options) {
            // Only the id overload is used; the item overload does nothing.
            @Override
            public void onListItemClick(ListDialogItem item) {
            }

            @Override
            public void onListItemClick(int id) {
                onLineAction(detail, id);
            }
        };
        dialog.setTitle(detail.getName(ticketToEdit));
        dialog.show();
    }

    private void onLineAction(OrderDetail detail, int action) {
        switch (action) {
            case LINE_MORE:
                setLineQuantity(detail, detail.getQuantity() + 1);
                break;
            case LINE_LESS:
                // At a quantity of 1 or less, "less" asks to delete the line instead of bringing
                // it to zero.
                if (detail.getQuantity() <= 1)
                    askRemoveDetail(detail);
                else
                    setLineQuantity(detail, detail.getQuantity() - 1);
                break;
            case LINE_QUANTITY:
                // Only whole numbers from 1 to 9999 are accepted. For example, "0", "10000" and
                // "2.5" all return false and leave the quantity unchanged.
                new PromptDialog(this, R.string.screens_quantity, String.valueOf(detail.getQuantity()), InputType.TYPE_CLASS_NUMBER, 0) {
                    @Override
                    public boolean onOkClicked(String input, boolean checked) {
                        try {
                            int quantity = Integer.parseInt(input.trim());
                            if (quantity <= 0 || quantity > 9999)
                                return false;
                            setLineQuantity(detail, quantity);
                            return true;
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    }
                }.show();
                break;
            case LINE_COMMENT:
                new PromptDialog(this, R.string.screens_comment, detail.getComment(), InputType.TYPE_CLASS_TEXT, 0) {
                    @Override
                    public boolean onOkClicked(String input, boolean checked) {
                        // An empty comment is accepted, which clears the line's comment.
                        detail.setComment(input.trim());
                        modified = true;
                        refresh();
                        return true;
                    }
                }.show();
                break;
            case LINE_DISCOUNT:
                // The prompt is prefilled only when a discount is already set. A blank answer
                // means 0 and so clears it, and a value outside 0 to 100, such as 150, is refused.
                new PromptDialog(this, R.string.screens_discount, detail.getDiscount() > 0 ? String.valueOf(detail.getDiscount()) : "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 0) {
                    @Override
                    public boolean onOkClicked(String input, boolean checked) {
                        Float discount = input.trim().isEmpty() ? Float.valueOf(0F) : parseFloat(input);
                        if (discount == null || discount < 0 || discount > 100)
                            return false;
                        detail.setManualDiscount(discount);
                        modified = true;
                        refresh();
                        return true;
                    }
                }.show();
                break;
            case LINE_FREE:
                // The dialog returns the chosen free type and the number of units, and setLineFree
                // applies them to this line.
                DialogChoiceTypeFree.Companion.newInstance(this, (typeFree, quantityToFree) -> setLineFree(detail, typeFree, quantityToFree), detail)
                        .show(getSupportFragmentManager(), "DialogChoiceTypeFree");
                break;
            case LINE_OPTIONS:
                // LINE_OPTIONS is offered only for menus and options products. Menus reopen their
                // dialog with update true, and options products reuse showOptions as an update.
                if (detail.getOrderable().getType() == Product.FORMULA_PRODUCT)
                    ChooseMenuProductDialogFragment.newInstance(ticketToEdit, detail, true).show(getSupportFragmentManager(), ChooseMenuProductDialogFragment.TAG);
                else
                    showOptions(detail, true);
                break;
            case LINE_DELETE:
                askRemoveDetail(detail);
                break;
        }
    }

    /**
     * Each attribute gets the same quantity through setRQuantity, so a line of 3 with options has
     * every option at 3 as well.
     */
    private void setLineQuantity(OrderDetail detail, int quantity) {
        detail.setQuantity(quantity);
        // The options follow the quantity of their line.
        for (OrderDetail attribute : detail.getAttributes())
            attribute.setRQuantity(quantity);
        modified = true;
        refresh();
    }

    /**
     * Offers quantityToFree units of the line; with fewer units than the line has, the offered
     * units become a line of their own.
     */
    private void setLineFree(OrderDetail detail, TypeFree typeFree, int quantityToFree) {
        OrderDetail freeLine = detail;
        // A split happens only for a real free type, a count strictly between 0 and the line's
        // quantity, and a line without attributes. For example, freeing 2 of a line of 5 leaves 3
        // on the original and puts 2 on a new line right after it. Freeing 5 of 5 marks the whole
        // line.
        if (typeFree != TypeFree.NO_FREE && quantityToFree > 0 && quantityToFree < detail.getQuantity() && detail.getAttributes().isEmpty()) {
            try {
                freeLine = detail.clone();
                // The new uuid and the DEFAULT_ID values make the clone a new line rather than a
                // second copy of the stored one.
                freeLine.resetUuid();
                freeLine.setIdLine(OrderDetail.DEFAULT_ID);
                freeLine.setId(OrderDetail.DEFAULT_ID);
                freeLine.setRQuantity(quantityToFree);
                detail.setRQuantity(detail.getQuantity() - quantityToFree);
                ticketToEdit.getDetails().add(ticketToEdit.getDetails().indexOf(detail) + 1, freeLine);
            } catch (CloneNotSupportedException e) {
                Debug.e(TAG, "CloneNotSupportedException " + e.getMessage());
                return;
            }
        }
        // NO_FREE is written as well, but with no split and no trace.
        freeLine.setFree(typeFree.getId());
        // Each free marking records an NF525 AUDIT_ITEM_FREE operation with the product name and
        // the quantity of the marked line. After a split that is the offered part, 2 in the
        // example above.
        if (typeFree != TypeFree.NO_FREE) {
            HashMap<String, String> data = new HashMap<>();
            data.put("data_1", freeLine.getOrderable().getName());
            data.put("data_2", String.valueOf(freeLine.getQuantity()));
            MyApplication.getInstance().getTracing().addNF525Operation(this, NF525_Events.AUDIT_ITEM_FREE, TracingDatabaseManager.getJsonLine(this, NF525_Events.AUDIT_ITEM_FREE, data).toString());
        }
        modified = true;
        refresh();
    }

    /**
     * Only a confirmed dialog deletes the line; cancelling leaves the note untouched.
     */
    protected void askRemoveDetail(OrderDetail detail) {
        new ConfirmDialog(R.string.screens_delete, R.string.screens_back, detail.getName(ticketToEdit), getString(R.string.screens_delete_line_confirm), this) {
            @Override
            public void onValid() {
                removeDetail(detail);
            }

            @Override
            public void onCancel() {
            }
        }.show();
    }

    /**
     * The line is removed as an object from the note's details. Unlike askRemoveDetail this asks
     * for no confirmation, so callers must already have it.
     */
    protected void removeDetail(OrderDetail detail) {
        ticketToEdit.getDetails().remove(detail);
        modified = true;
        refresh();
    }
}
