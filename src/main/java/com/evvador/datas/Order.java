/*
 * Wraps one order received as JSON and exposes its fields, either read once in the constructor
 * (reference, prices, clients, time slot, order level, table and people counts, other attributes)
 * or read on demand from the stored JSON by each getter. Most getters catch JSONException, log it
 * and return an empty string, null or a fixed fallback instead of throwing. A few methods (isPaid,
 * getId, getNLines) let JSONException reach the caller. The static generateProcessingFees builds a
 * separate closed ticket from an order for a given fee amount, stores it locally and prints it.
 */
package com.evvador.datas;

import android.content.Context;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.datas.point_of_sale.PointOfSale;
import com.evvador.datas.taxes.Tax;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.datas.webshop.OrderLevel;
import com.evvador.datas.webshop.TimeSlot;
import com.evvador.manager.ServiceManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.DateFormatter;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the same JSON content twice: the superclass is built from the string and jsonObject is a
 * second parse of it; only getNLines reads through the superclass.
 */
public class Order extends JSONObject {
    protected static final String TAG = "Order";

    public static final String PREFIX = "FW-";

    /**
     * Source for every on-demand getter; it is never modified after the constructor.
     */
    private final JSONObject jsonObject;

    private String comment;
    /**
     * Stays 0 when shipping_price is null or when an earlier key in the first try block is
     * missing.
     */
    private float shippingPrice = 0;
    private float deliveryPrice = 0;
    private String reference;
    private JSONArray charges;
    private Client client;
    private Client clientReceiver;
    private OrderLevel orderLevel;
    private TimeSlot timeSlot;
    /**
     * Filled from the attribute whose id matches the merchant's table attribute; 0 if none is
     * found.
     */
    private int nTable = 0;
    private int nPeople = 0;
    /**
     * Only attributes that are neither the table nor the people attribute end up here.
     */
    private final ArrayList<InfoNote> attributes;

    /**
     * Each try block is independent, so a missing or malformed section is logged and leaves only
     * its own fields at their defaults. Float.parseFloat can still throw NumberFormatException,
     * which is not caught here.
     */
    public Order(String json) throws JSONException {
        super(json);
        jsonObject = new JSONObject(json);

        // Keys are read in order, so if reference is missing, comment, both prices and charges are
        // skipped too and keep their defaults.
        try {
            reference = jsonObject.getString("reference");
            comment = jsonObject.getString("comment");
            if (!jsonObject.isNull("shipping_price"))
                shippingPrice = Float.parseFloat(jsonObject.getString("shipping_price"));

            if (!jsonObject.isNull("delivery_price"))
                deliveryPrice = Float.parseFloat(jsonObject.getString("delivery_price"));

            charges = jsonObject.getJSONArray("charges");
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
        }

        try {
            if (!jsonObject.isNull("client")) {
                client = new Client(jsonObject.getJSONObject("client"));
            }
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
        }

        try {
            if (!jsonObject.isNull("client_receiver")) {
                clientReceiver = new Client(jsonObject.getJSONObject("client_receiver"));
            }
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
        }

        try {
            if (!jsonObject.isNull("time_slot")) {
                timeSlot = new TimeSlot(jsonObject.getJSONObject("time_slot").getLong("id"),
                        jsonObject.getJSONObject("time_slot").getString("name"),
                        jsonObject.getJSONObject("time_slot").getString("start_hour"),
                        jsonObject.getJSONObject("time_slot").getString("end_hour"));
            }
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
        }

        // Unlike client and time slot there is no null check: a missing order_level is logged and
        // leaves orderLevel null, and isClosed and isCancelled then need it to be non-null.
        try {
            orderLevel = new OrderLevel(jsonObject.getJSONObject("order_level").getLong("id"),
                    jsonObject.getJSONObject("order_level").getString("name"),
                    jsonObject.getJSONObject("order_level").getString("color")
            );
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
        }

        // Attributes
        attributes = new ArrayList<>();
        try {
            // If one entry fails, the entries already handled stay in attributes or in
            // nTable/nPeople and the rest are skipped.
            for (int i = 0; i < jsonObject.getJSONArray("attributes").length(); i++) {
                InfoNote attribute = new InfoNote(jsonObject.getJSONArray("attributes").getJSONObject(i));
                // The entry's value is added separately so getFirstIntValue and getFirstValue have
                // something to return.
                attribute.addValue(jsonObject.getJSONArray("attributes").getJSONObject(i).getString("value"));

                // Compared against ids held by the merchant account singleton, which must be
                // initialised before an order is parsed.
                if (attribute.id == MerchantAccount.Companion.getInstance().getID_TableAttribute())
                    nTable = attribute.getFirstIntValue();
                else if (attribute.id == MerchantAccount.Companion.getInstance().getID_PeopleAttribute())
                    nPeople = attribute.getFirstIntValue();
                else
                    attributes.add(attribute);
            }
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
        }
    }

    public ArrayList<InfoNote> getAttributes() {
        return attributes;
    }

    /**
     * Joins "name : first value" pairs with " / ", e.g. two attributes give "A : x / B : y"; an
     * empty list gives whatever Tools.implode returns for no items.
     */
    public String getAttributesString() {
        ArrayList<String> values = new ArrayList<>();
        for (InfoNote attribute : attributes) {
            values.add(attribute.name + " : " + attribute.getFirstValue());
        }
        return Tools.implode(" / ", values);
    }

    public int getnPeople() {
        return nPeople;
    }

    public int getnTable() {
        return nTable;
    }

    /**
     * True only when total is non-zero, already_payed equals it exactly as a double and
     * has_credits is false; a missing key throws.
     */
    public boolean isPaid() throws JSONException {
        return jsonObject.getDouble("total") != 0
                && jsonObject.getDouble("already_payed") == jsonObject.getDouble("total")
                && !jsonObject.getBoolean("has_credits");
    }

    /**
     * Détermine si le total de la commande est couvert par les paiements en ligne (moyens -42 et -43).
     *
     * @param inPeriod si vrai, ne compte que les paiements capturés ; sinon, que les paiements non capturés
     * @return boolean
     */
    public boolean isPayedOnline(boolean inPeriod) {
        Debug.d(TAG, "isPayedOnline() is called");
        // Both sides are rounded to two decimals before the exact float comparison, so sums like
        // 10.00 + 2.50 match a total of 12.5.
        float total = Tools.round(getTotal(), 2);
        float totalCharges = 0;

        // Null when the charges array was missing at construction, so such orders never count as
        // paid online.
        if (charges == null)
            return false;

        try {
            for (int i = 0; i < charges.length(); i++) {
                JSONObject payment = charges.getJSONObject(i);

                // A charge counts only if its mean is one of the two online ids and its captured
                // flag is 1 when inPeriod is true, 0 when false; e.g. with inPeriod false, a
                // captured charge of 5.00 is ignored.
                if ( (payment.getJSONObject("payment_mean").getLong("id") == -42 || payment.getJSONObject("payment_mean").getLong("id") == -43) && payment.getInt("captured") == (inPeriod ? 1 : 0)) {
                    totalCharges += Float.parseFloat(payment.getString("total"));
                }
            }
        } catch (JSONException ex) {
            Debug.e(TAG, "JSONException = " + ex.getMessage());
            // Any malformed charge makes the whole check false rather than using a partial sum.
            return false;
        }

        totalCharges = Tools.round(totalCharges, 2);
        Debug.d(TAG, "total = " + total);
        Debug.d(TAG, "cumul = " + totalCharges);

        return (total == totalCharges);
    }

    public String getComment() {
        return comment;
    }

    public float getShippingPrice() {
        return shippingPrice;
    }

    public float getDeliveryPrice() {
        return deliveryPrice;
    }

    public String getPrefixedReference() {
        // A null reference yields "FW-null" through string concatenation.
        return PREFIX + reference;
    }

    public String getReference() {
        return reference;
    }

    public String getScansText() {
        String string = "";
        try {
            // The last element is the latest scan; an empty array makes index -1 throw, so the
            // method returns "".
            String lastScan = jsonObject.getJSONArray("scans").getJSONObject(jsonObject.getJSONArray("scans").length()-1).getString("date");
            // Example: three scans give "3 scan(s) - Dernier : " followed by the third scan's
            // date.
            string = jsonObject.getJSONArray("scans").length()+" scan(s) - Dernier : "+lastScan;
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
        }
        return string;
    }

    public String getDate() {
        try {
            return jsonObject.getString("date_creation");
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
            return "";
        }
    }

    public String getDateExecution() {
        try {
            return jsonObject.getString("date_execution");
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
            return "";
        }
    }

    public PointOfSale getPointOfSale() {
        try {
            return PointOfSale.get(jsonObject.getJSONObject("point_of_sale"), true);
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
            return null;
        }
    }

    public Calendar getDateCalendarExecution() {
        try {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            // Date and hour are joined with one space to match DateFormatter.DATETIME; if parsing
            // throws ParseException the method returns null.
            calendar.setTime(DateFormatter.parse(DateFormatter.DATETIME, getDateExecution() + " " + getHourExecution()));
            return calendar;
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public String getHourExecution() {
        try {
            return jsonObject.getString("hour_execution");
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
            return "";
        }
    }

    public SaleMethod getSaleMethod() {
        try {
            return new SaleMethod(jsonObject.getJSONObject("sale_method").getLong("id"),
                    jsonObject.getJSONObject("sale_method").getString("name"));
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
            return null;
        }
    }

    public float getAlreadyPayed() {
        try {
            return Float.parseFloat(jsonObject.getString("already_payed"));
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
            // Returns -999 instead of throwing when already_payed is missing.
            return -999;
        }
    }

    public float getTotal() {
        try {
            return Float.parseFloat(jsonObject.getString("total"));
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
            // Returns -999 instead of throwing when total is missing; isPayedOnline rounds and
            // compares this value as is.
            return -999;
        }
    }

    public TimeSlot getTimeSlot() {
        return timeSlot;
    }

    public Client getClientReceiver() {
        return clientReceiver;
    }

    public Client getClient() {
        return client;
    }

    /**
     * Empty numbers are skipped; if phone is missing the exception also skips phone_2. Two numbers
     * give "A / B", none gives the empty join.
     */
    public String getClientReceiverPhones() {
        ArrayList<String> phones = new ArrayList<>();
        try {
            if (!jsonObject.getJSONObject("client_receiver").getString("phone").isEmpty()) {
                phones.add(jsonObject.getJSONObject("client_receiver").getString("phone"));
            }
            if (!jsonObject.getJSONObject("client_receiver").getString("phone_2").isEmpty()) {
                phones.add(jsonObject.getJSONObject("client_receiver").getString("phone_2"));
            }
        } catch (JSONException ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
        }
        return Tools.implode(" / ", phones);
    }

    /**
     * Closed means order level id 1; isCancelled checks for -1.
     */
    public boolean isClosed() {
        return orderLevel.getId() == 1;
    }

    public boolean isCancelled() {
        return orderLevel.getId() == -1;
    }

    public OrderLevel getOrderLevel() {
        return orderLevel;
    }

    public long getId() throws JSONException {
        return jsonObject.getLong("id");
    }

    public int getNLines() throws JSONException {
        // Reads details through the superclass copy, not jsonObject.
        return getJSONArray("details").length();
    }

    public String getDestinationAddress() {
        String address = "";
        try {
            // Produces "address, postal city". Any exception, not only JSONException, is logged
            // and leaves the empty string.
            if (!jsonObject.isNull("destination_address")) {
                address = jsonObject.getJSONObject("destination_address").getString("address")
                        + ", " + jsonObject.getJSONObject("destination_address").getString("postal")
                        + " " + jsonObject.getJSONObject("destination_address").getString("city");
            }
        } catch (Exception ex) {
            Debug.e(TAG, "Exception " + ex.getMessage());
        }
        return address;
    }

    @Override
    public String toString() {
        // Returns the JSON text rather than JSONObject's own rendering of the superclass.
        return jsonObject.toString();
    }

    // GENERE UN NOUVEAU TICKET POUR LES FRAIS DE TRANSACTION
    public static boolean generateProcessingFees(Context context, Order pOrder, float pProcessingFees) throws Exception {

        // The order must have a client, a sale method and an id; a missing id throws JSONException
        // to the caller.
        Debug.d(TAG, "generateProcessingFees");
        // The ticket is attached to the current service and carries the order's id, reference and
        // the logged-in operator.
        NoteTicket ticket = NoteTicket.newInstance(context, ServiceManager.getInstance().getCurrent(), pOrder.getSaleMethod(), false);
        ticket.orderId = pOrder.getId();
        ticket.setOrderReference(pOrder.getReference());
        ticket.setLog(MyApplication.getInstance().getUserLogManager().getLoggedOperator());

        // Looks the client up locally by its cloud id and inserts the order's client if absent, so
        // the ticket points to a stored client.
        Client client = MyApplication.getInstance().getDatabase().clientHelper.getByCloudID(pOrder.getClient().getId());
        if (client == null){
            client = pOrder.getClient();
            MyApplication.getInstance().getDatabase().clientHelper.insert(client);
        }

        ticket.setClient(context, client, false);


        // CONSTITUTION DU MAPPING POUR LE NOUVEAU TICKET
        float tvaRateFees = MyApplication.getInstance().getDatabase().pointOfSaleHelper.getCountryTaxProcessingFees();
        Debug.d(TAG, "getCountryTaxProcessingFees = " + tvaRateFees);
        // A negative rate stops here with false; the ticket built so far is discarded and nothing
        // is saved or printed.
        if (tvaRateFees < 0)
            return false;

        Tax tvaRate = MyApplication.getInstance().getDatabase().tvaRateHelper.getByRate(tvaRateFees);
        // The grouping id comes from local preferences, defaulting to 0 when none was saved.
        long grouping = LocalPreferenceManager.getInstance(context).getLong(LocalPreferenceConstant.TAX_GROUPING_PROCESSING_FEES, 0);
        TaxGrouping taxGroup = new TaxGrouping(grouping, context.getString(R.string.webshop_processing_fees), tvaRate, tvaRate, null, 100f, 0f, false);
        Orderable orderable = new Orderable(-4, -99, context.getString(R.string.webshop_processing_fees), context.getString(R.string.webshop_processing_fees), taxGroup, 0, 0, false, false, 0, "", 0, false, false);

        // READJUST PRODUCT
        orderable.setBasePrice(pProcessingFees);

        // ADD LINE
        OrderDetail detail = new OrderDetail(orderable, 1);
        detail.setTotalTTC(detail.getDynamicTotalTTC(false));
        detail.setUnitTTC(detail.getDynamicUnitTTC());
        ticket.addDetail(detail);

        // ADD PAYMENT
        Movement movement = new Movement(1, 1, new PaymentMean(-13, context.getString(R.string.online_payment)), pProcessingFees, ticket.getDate(), ticket.getService().getDate(), "", ticket.getLog().getId(), null);
        // One payment covering the full fee amount, dated with the ticket and its service.
        ticket.getPayments().add(movement);

        // The level is set before inserting so the ticket is stored already closed.
        ticket.setLevel(NoteTicket.CLOSED);
        MyApplication.getInstance().getDatabase().noteHelper.insert(context, ticket);
        // The ticket is read back from the database by its id, and that copy is the one printed.
        NoteTicket freshTicket = MyApplication.getInstance().getDatabase().noteHelper.get(ticket.getIdTicket());
        MyApplication.getInstance().getPrintService().noteOrTicket(freshTicket);

        return true;
    }

}
