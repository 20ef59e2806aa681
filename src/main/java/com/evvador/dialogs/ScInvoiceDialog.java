/*
 * Builds a read-only dialog that shows a stored ticket as a receipt: point-of-sale header,
 * references, reversal banner, client credit, date, order lines, totals, payments, tips and tax
 * breakdown. All the work happens in the constructor, which inflates the invoice layout, looks up
 * its views, then fills or hides each section from the ticket's data. The merchant header comes
 * from the application-wide point-of-sale info through informations(), and the order lines are
 * added by loadRow, which recurses into each line's attributes. How much is shown depends on the
 * ticket level: the total excluding tax appears only above PAYABLE, and payments and taxes appear
 * only from CLOSED upward.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.InfoNote;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.country.CountrySpecification;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.point_of_sale.PointOfSale;
import com.evvador.datas.taxes.NoteTaxe;
import com.evvador.manager.OrientationManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScInvoiceDialog extends MyDialog {
    public final static String TAG = "ScInvoiceDialog";
    protected Context ctx;
    /**
     * Read once in the constructor and possibly null; informations() leaves the header views
     * untouched in that case.
     */
    private final PointOfSale info;

    private final ImageView ticketLogo;
    private final TextView denomination, address, address2, phone;
    private final TextView clientName, clientOldCredit, clientNewCredit;
    protected LinearLayout layoutClient;
    private final TextView rTicket, rInvoice, nPeople, rNote, invoiceReference, reverseAlert;
    private final TextView invoiceDate;
    private final TextView amount, amountTips, amountHt;
    private final TextView subTotalOrder;

    protected LinearLayout details;
    protected LinearLayout paymentsList;
    /**
     * Section containers whose visibility the constructor switches according to the ticket level
     * and content.
     */
    public LinearLayout sectionHT, linearLayoutTVAs, ticketHeader, sectionTVAs, sectionPayments, sectionTips;

    protected LinearLayout SubTotalLayout;

    public ScInvoiceDialog(final Context ctx, final NoteTicket invoice) {
        // The dialog's content is a freshly inflated invoice_view, and every
        // getView().findViewById below searches that tree.
        super(ctx, View.inflate(ctx, R.layout.invoice_view, null));

        this.ctx = ctx;

        info = MyApplication.getPointOfSaleInfos();

        ticketLogo = getView().findViewById(R.id.ticketLogo);
        denomination = getView().findViewById(R.id.denomination);
        address      = getView().findViewById(R.id.address);
        address2     = getView().findViewById(R.id.address2);
        phone        = getView().findViewById(R.id.phone);

        clientName = getView().findViewById(R.id.client_name);
        clientOldCredit = getView().findViewById(R.id.client_old_credit);
        clientNewCredit = getView().findViewById(R.id.client_new_credit);
        layoutClient    = getView().findViewById(R.id.layout_client);

        rTicket      = getView().findViewById(R.id.r_ticket);
        rInvoice     = getView().findViewById(R.id.r_invoice);
        nPeople      = getView().findViewById(R.id.n_people);
        rNote        = getView().findViewById(R.id.r_note);
        invoiceReference = getView().findViewById(R.id.invoice_reference);
        reverseAlert = getView().findViewById(R.id.reverse_alert);

        invoiceDate = getView().findViewById(R.id.invoice_date);

        amount     = getView().findViewById(R.id.amount);
        amountTips = getView().findViewById(R.id.amount_tips);
        amountHt   = getView().findViewById(R.id.amount_ht);

        subTotalOrder = findViewById(R.id.sub_total_order);
        details = getView().findViewById(R.id.linearLayoutDetails);

        paymentsList      = getView().findViewById(R.id.linearLayoutPayments);

        sectionHT         = getView().findViewById(R.id.sectionHT);
        linearLayoutTVAs  = getView().findViewById(R.id.linearLayoutTVAs);
        ticketHeader = (LinearLayout) getView().findViewById(R.id.ticketHeader);
        sectionTVAs = (LinearLayout) getView().findViewById(R.id.sectionTVAs);
        sectionPayments = (LinearLayout) getView().findViewById(R.id.sectionPayments);
        sectionTips = (LinearLayout) getView().findViewById(R.id.section_tips);

        SubTotalLayout = getView().findViewById(R.id.SubTotalLayout);
        // For countries with a subtotal, the subtotal row replaces the section excluding tax; the
        // later level check only sets amountHt's text and never makes sectionHT visible again, so
        // it stays hidden here.
        if(SubTotalLayout != null && CountrySpecification.haveSubTotal()) {
            SubTotalLayout.setVisibility(View.VISIBLE);
            if(sectionHT != null)
                sectionHT.setVisibility(View.GONE);


            if(subTotalOrder != null) {
                subTotalOrder.setText(Tools.roundDecimals(ctx, invoice.getSubTotal()) + MerchantAccount.Companion.getInstance().currency.getSymbol());
            }
        }


        // The merchant header does not depend on the ticket, so it is filled before any ticket
        // field.
        informations();

        // The dialog is closed only through the negative button; the positive one is hidden.
        setNegativeListener(v -> dismiss());
        setPositiveVisibility(View.GONE);

        TextView quantityOrder = getView().findViewById(R.id.quantity_order);
        quantityOrder.setText(invoice.getQuantity() + " " + ctx.getString(R.string.items));

        // Each reference line is shown only when its string is non-empty; the getters must not
        // return null, or isEmpty() throws.
        if(!invoice.getInvoiceReference().isEmpty()) {
            rInvoice.setVisibility(View.VISIBLE);
            rInvoice.setText(ctx.getString(R.string.invoice) + " " + invoice.getInvoiceReference());
        } else {
            rInvoice.setVisibility(View.GONE);
        }

        if(!invoice.getTicketReference().isEmpty()) {
            rTicket.setVisibility(View.VISIBLE);
            rTicket.setText(CountrySpecification.getFiscalTicketTerm(ctx) + " " + invoice.getTicketReference());
        } else {
            rTicket.setVisibility(View.GONE);
        }

        if (!invoice.getrNote().isEmpty()) {
            rNote.setVisibility(View.VISIBLE);
            rNote.setText(ctx.getString(R.string.note) + " " + invoice.getrNote());
        } else {
            rNote.setVisibility(View.GONE);
        }


        // The reverse flag wins: a reversing invoice gets a red banner, an invoice with a reversal
        // id above zero gets a green one, and any other invoice hides the banner.
        if (invoice.isReverse()) {
            reverseAlert.setVisibility(View.VISIBLE);
            reverseAlert.setBackgroundColor(ctx.getResources().getColor(R.color.dark_red));
            reverseAlert.setText(R.string.reverse_invoice);
        } else if(invoice.getReversalInvoiceId() > 0) {
            reverseAlert.setVisibility(View.VISIBLE);
            reverseAlert.setBackgroundColor(ctx.getResources().getColor(R.color.green));
            reverseAlert.setText(ctx.getString(R.string.reverse_on));
        } else {
            reverseAlert.setVisibility(View.GONE);
        }


        // The invoice reference view is always hidden; the invoice number is shown through
        // rInvoice instead.
        invoiceReference.setVisibility(View.GONE);

        // Each info note becomes "name : firstValue" and the notes are joined with newlines, so
        // two notes give two lines in nPeople.
        List<String> peopleinfos = new ArrayList<>();
        for(InfoNote infoNote : invoice.getInfoNotes())
            peopleinfos.add(infoNote.getName() + " : " + infoNote.getFirstValue());

        nPeople.setText(Tools.implode("\n", peopleinfos));

        // With a client but no credit history, the name stays and both credit lines are hidden;
        // without a client, the whole client block is hidden.
        if(invoice.getClient() != null) {
            clientName.setText(invoice.getClient().toString());
            if(invoice.getCreditHistory() != null) {
                String oldCredit = ctx.getString(R.string.cashflow_old) + " : " + Tools.roundDecimals(ctx, invoice.getCreditHistory().getOldCredit()) + MerchantAccount.Companion.getInstance().currency.getSymbol();
                String newCredit = ctx.getString(R.string.cashflow_new) + " : " + Tools.roundDecimals(ctx, invoice.getCreditHistory().getNewCredit()) + MerchantAccount.Companion.getInstance().currency.getSymbol();
                clientOldCredit.setText(oldCredit);
                clientNewCredit.setText(newCredit);
            } else {
                clientNewCredit.setVisibility(View.GONE);
                clientOldCredit.setVisibility(View.GONE);
            }
        } else {
            layoutClient.setVisibility(View.GONE);
        }

        try {
            // The stored date must match "yyyy-MM-dd HH:mm:ss" and is shown as "dd-MM-yyyy,
            // HH:mm"; on a parse failure the error is logged and the date view keeps its layout
            // text.
            Date dateId = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(invoice.getDate());

            invoiceDate.setText("" + new SimpleDateFormat("dd-MM-yyyy, HH:mm", Locale.getDefault()).format(dateId));
        } catch (ParseException e) {
            Debug.e(TAG, "ParseException", e);
        }


        loadRow(invoice.getDetails());

        // The shown total is the dynamic total including tax, with the merchant currency symbol
        // appended.
        amount.setText(Tools.roundDecimals(ctx, invoice.getDynamicTotalTTC()) + MerchantAccount.Companion.getInstance().currency.getSymbol());
        // The total excluding tax is filled only when the level is strictly above PAYABLE;
        // otherwise its section is hidden.
        if(invoice.getLevel() > NoteTicket.PAYABLE) {
            amountHt.setText(Tools.roundDecimals(ctx, invoice.getTotalHT()) + MerchantAccount.Companion.getInstance().currency.getSymbol());
        } else {
            sectionHT.setVisibility(View.GONE);
        }

        if(invoice.getLevel() >= NoteTicket.CLOSED) {

            // With no payments the section is hidden and the loop below adds nothing.
            if(invoice.getPayments().isEmpty()) {
                sectionPayments.setVisibility(View.GONE);
            }

            // This local shadows the amountTips field, which is why the view is reached through
            // this.amountTips below.
            float amountTips = 0F;
            for(Movement movement : invoice.getPayments()) {
                TextView paymentMean = new TextView(ctx);
                // Payment lines use the movement's own currency suffix, while tip lines use the
                // merchant currency symbol.
                paymentMean.setText(movement.getPaymentMean().getName() + " : " + Tools.roundDecimals(ctx, movement.getSum()) + movement.getnCurrency());
                paymentMean.setTextAppearance(ctx, R.style.RobotoLightTextViewStyleMedium);
                paymentsList.addView(paymentMean);

                // A payment counts toward the tip total only when getTips() is positive, but the
                // sum added is getSumForTips(); for example, tip sums of 2.00 and 1.50 give 3.50
                // in the tips section.
                if(movement.getTips() > 0) {
                    amountTips += movement.getSumForTips();

                    TextView tips = new TextView(ctx);
                    tips.setText(ctx.getString(R.string.payment_tips, Tools.roundDecimals(ctx, movement.getSumForTips()) + MerchantAccount.Companion.getInstance().currency.getSymbol()));
                    tips.setTextAppearance(ctx, R.style.dialog_text);
                    paymentsList.addView(tips);
                }
            }

            // The tips section is made visible only for a positive total; otherwise it keeps the
            // visibility set in the layout.
            if (amountTips > 0) {
                sectionTips.setVisibility(View.VISIBLE);
                this.amountTips.setText(Tools.roundDecimals(ctx, amountTips) + MerchantAccount.Companion.getInstance().currency.getSymbol());
            }

            if(invoice.getTaxes().isEmpty()) {
                sectionTVAs.setVisibility(View.GONE);
            }

            // Each tax entry adds a title line with name, percent and tax amount, a line with its
            // totals excluding and including tax, and a discount line when the discount is
            // non-zero, whether positive or negative.
            for (NoteTaxe noteTaxe : invoice.getTaxes()) {

                TextView title = new TextView(ctx);
                title.setText(noteTaxe.getTvaRate().getName() + " " + noteTaxe.getTvaRate().getPercent() + "% : " + Tools.roundDecimals(ctx, noteTaxe.getTotalTVA()) + MerchantAccount.Companion.getInstance().currency.getSymbol());
                title.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
                linearLayoutTVAs.addView(title);

                TextView tvaLine = new TextView(ctx);
                tvaLine.setText("HT = " + Tools.roundDecimals(ctx, noteTaxe.getTotalHT()) + MerchantAccount.Companion.getInstance().currency.getSymbol() + " / TTC = " + Tools.roundDecimals(ctx, noteTaxe.getTotalTTC()) + MerchantAccount.Companion.getInstance().currency.getSymbol());
                tvaLine.setTextAppearance(ctx, R.style.RobotoLightTextViewStyleMedium);
                linearLayoutTVAs.addView(tvaLine);

                if(noteTaxe.getTotalDiscount() != 0) {
                    TextView totalDiscount = new TextView(ctx);
                    totalDiscount.setText(ctx.getString(R.string.discount) + " = " + Tools.roundDecimals(ctx, noteTaxe.getTotalDiscount()) + MerchantAccount.Companion.getInstance().currency.getSymbol());
                    totalDiscount.setTextAppearance(ctx, R.style.RobotoLightTextViewStyleMedium);
                    linearLayoutTVAs.addView(totalDiscount);
                }
            }
        } else {
            // Below CLOSED, neither payments nor taxes are shown.
            sectionPayments.setVisibility(View.GONE);
            sectionTVAs.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one row per order line to the details layout, then recurses into that line's
     * attributes, so each line's attribute rows follow it depth-first.
     */
    private void loadRow(final List<OrderDetail> orderDetails) {
        for (OrderDetail orderDetail : orderDetails) {

            // Lines whose orderable id is -5 are skipped when hasSameParticipation finds a match
            // for their uuid in the same list; during recursion the attribute list is checked
            // against itself.
            if(orderDetail.getOrderable().getId() == -5L && orderDetail.hasSameParticipation(orderDetails, orderDetail.getUuid())) {
                Debug.d(TAG, "hasSameParticipation");
                continue;
            }

            View viewRow = View.inflate(ctx, R.layout.adapter_overview_order, null);
            TextView quantity = viewRow.findViewById(R.id.adapter_order_quantity);
            TextView productName = viewRow.findViewById(R.id.adapter_order_name);
            TextView priceProduct = viewRow.findViewById(R.id.adapter_order_price);
            // The row's content area is hidden, so only quantity, name and price show.
            viewRow.findViewById(R.id.adapter_order_content).setVisibility(View.GONE);

            quantity.setText(String.valueOf(orderDetail.getQuantity()));
            productName.setText(orderDetail.getOrderable().getName().toUpperCase());
            // Price shows the unit amount and the line total, joined by "/" and without a currency
            // symbol; false is passed through to getTotalLineAmount unchanged.
            priceProduct.setText(Tools.roundDecimals(ctx, orderDetail.getUnitLineAmount()) + "/" + Tools.roundDecimals(ctx, orderDetail.getTotalLineAmount(false)));
            details.addView(viewRow);

            loadRow(orderDetail.getAttributes());
        }
    }

    /**
     * Fills the merchant header from the point-of-sale info; when that info is null, every header
     * view keeps its layout defaults.
     */
    private void informations() {
        if(info != null) {
            denomination.setText(info.getName());
            // The logo is shown only when a bitmap exists and OrientationManager reports a
            // landscape 720p screen.
            if(info.getBitmapLogo() != null && OrientationManager.isLandscape720p(ctx)) {
                ticketLogo.setVisibility(View.VISIBLE);
                ticketLogo.setImageBitmap(info.getBitmapLogo());
            } else {
                ticketLogo.setVisibility(View.GONE);
            }
            address.setText(info.getAddress());
            // The second address line is the postal code, a space, then the city.
            address2.setText(info.getPostalCode() + " " + info.getCity());

            // Phone and mobile are joined with " / " when both are set; with only one set, just
            // that number shows, and with neither the line is hidden.
            List<String> phones = new ArrayList<>();
            if(!info.getPhone().isEmpty())
                phones.add(info.getPhone());
            if(!info.getMobile().isEmpty())
                phones.add(info.getMobile());
            if(phones.isEmpty()) {
                phone.setVisibility(View.GONE);
            } else {
                phone.setVisibility(View.VISIBLE);
                phone.setText(Tools.implode(" / ", phones));
            }
        }
    }
}
