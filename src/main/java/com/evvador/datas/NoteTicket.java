/*
 * Holds a point-of-sale note from creation to closed ticket and turns it into the forms other
 * parts need. newInstance numbers a new note for this device and stamps it with the point-of-sale
 * identity and the logged operator. Lines, attributes, payers and payments are then added to the
 * shared lists. Totals are computed live from the lines for display and payment, and are stored
 * separately in totalTTC and totalHT. The level field decides which reference identifies the
 * document and which id toJSON sends as local_id. toJSON and writeNEWOrderJSON build the
 * back-office and webshop payloads.
 */
package com.evvador.datas;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.evvador.R;
import com.evvador.activities.TakeOrderActivity;
import com.evvador.database.shared_notes.SharedNoteHelper;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.clients.Addresse;
import com.evvador.datas.clients.Client;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.payment.CreditHistory;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.Payer;
import com.evvador.datas.point_of_sale.PointOfSale;
import com.evvador.datas.taxes.NoteTaxe;
import com.evvador.datas.webshop.TimeSlot;
import com.evvador.manager.ServiceManager;
import com.evvador.multipos.DeviceMultipos;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.PaymentArrayList;
import com.galvivan.PmsBooking;
import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An open note (level below CLOSED) or a closed ticket of the point of sale: its lines, payments,
 * payers, client, attributes, totals and references. The short serialized names are the multipos
 * wire keys (Gson, exposed fields only), so renaming one breaks exchanges with other devices.
 */
public class NoteTicket {
    public static final String TAG = "NoteTicket";

    /**
     * Ordered levels. Code tests level > PAYABLE to treat CLOSED and SYNCHRONIZED alike as closed
     * tickets.
     */
    public static final int ONGOING = 1;
    public static final int PAYABLE = 2;
    public static final int CLOSED = 3;
    public static final int SYNCHRONIZED = 4;

    // Webshop order levels, as the ids of OrderLevel
    public static final int ORDER_CLOSED = 1;
    /**
     * These share the level field with the note levels, so ORDER_CLOSED has the same value as
     * ONGOING. The value is read as an order level only for webshop notes.
     */
    public static final int ORDER_CANCELLED = -1;

    /**
     * Pattern formatDate parses. A stored date in any other shape is returned unchanged.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Expose
    @SerializedName("a")
    private long idNote;
    @Expose
    @SerializedName("b")
    private long idTicket;
    @Expose
    @SerializedName("c")
    private long cloudId;
    @Expose
    @SerializedName("d")
    private int codeDevice;
    @Expose
    @SerializedName("e")
    private String typeDocument;
    @Expose
    @SerializedName("f")
    private String typeOperation;
    @Expose
    @SerializedName("g")
    private String softwareVersion;
    @Expose
    @SerializedName("h")
    private SaleMethod saleMethod;
    @Expose
    @SerializedName("i")
    private String date;
    @Expose
    @SerializedName("j")
    private ArrayList<OrderDetail> details;
    @Expose
    @SerializedName("k")
    private String comment;
    @Expose
    @SerializedName("l")
    private Service service;
    @Expose
    @SerializedName("m")
    private int level;
    @Expose
    @SerializedName("n")
    public int nNote;
    @Expose
    @SerializedName("o")
    private String rNote;
    @Expose
    @SerializedName("p")
    private int nTicket;
    @Expose
    @SerializedName("q")
    private String ticketReference;
    @Expose
    @SerializedName("r")
    private int nInvoice;
    @Expose
    @SerializedName("s")
    private String invoiceReference;
    @Expose
    @SerializedName("t")
    private PaymentArrayList payments;
    @Expose
    @SerializedName("u")
    private String orderReference;
    @Expose
    @SerializedName("v")
    private String society;
    @Expose
    @SerializedName("w")
    private String address;
    @Expose
    @SerializedName("x")
    private String postalCode;
    @Expose
    @SerializedName("y")
    private String city;
    @Expose
    @SerializedName("z")
    private String codeCountry;
    @Expose
    @SerializedName("aa")
    private UserLog log;
    // The operator id and name are kept apart from log, so they survive a log that does not
    // travel through Gson.
    @Expose
    @SerializedName("ab")
    private long idLog;
    @Expose
    @SerializedName("ac")
    private String nLog;
    @Expose
    @SerializedName("ad")
    private JsonArray invoicingTerms;
    @Expose
    @SerializedName("ae")
    private Client client;
    @Expose
    @SerializedName("af")
    private ArrayList<InfoNote> infoNotes;
    @Expose
    @SerializedName("ag")
    private List<Payer> listPayer;
    @Expose
    @SerializedName("ah")
    private int nParts;
    @Expose
    @SerializedName("ai")
    public int nTable;
    @Expose
    @SerializedName("aj")
    public int nPeople;
    @Expose
    @SerializedName("ak")
    private int rServiceNote;
    @Expose
    @SerializedName("al")
    private int nbPrintN;
    /**
     * Starts at -1 like nbPrintT, while nbPrintG and nbPrintJ start at 0.
     */
    @Expose
    @SerializedName("am")
    private int nbPrintF = -1;
    @Expose
    @SerializedName("an")
    private int nbPrintG;
    @Expose
    @SerializedName("ao")
    private int nbPrintT = -1;
    @Expose
    @SerializedName("ap")
    private int nbPrintJ;
    @Expose
    @SerializedName("aq")
    private int sended;
    @Expose
    @SerializedName("ar")
    private long currentSendedPosition;
    /**
     * Stored totals, separate from getDynamicTotalTTC and getSubTotal. They stay as last set even
     * when the lines change afterwards.
     */
    @Expose
    @SerializedName("as")
    private float totalTTC;
    @Expose
    @SerializedName("at")
    private float totalHT;
    @Expose
    @SerializedName("au")
    private ArrayList<NoteTaxe> taxes;
    @Expose
    @SerializedName("av")
    private String detailResume;
    @Expose
    @SerializedName("aw")
    public float totalPayments;
    /**
     * Copied from the service at construction so getOverPayment can still date a movement when
     * service is null.
     */
    @Expose
    @SerializedName("ax")
    public String serviceDate;
    @Expose
    @SerializedName("ay")
    public long orderId;
    @Expose
    @SerializedName("az")
    public long bookingID;
    @Expose
    @SerializedName("ba")
    public boolean blocked;
    @Expose
    @SerializedName("bb")
    public DeviceMultipos blockedDevice;
    @Expose
    @SerializedName("bc")
    private PmsBooking pmsBooking;
    /**
     * Filled only by addCancellation and never part of details, so removed lines count in no total
     * or line count.
     */
    @Expose
    @SerializedName("bd")
    private ArrayList<OrderDetail> cancellations;
    @Expose
    @SerializedName("be")
    private Calendar dateExecution;
    @Expose
    @SerializedName("bf")
    private Client clientShipping;
    @Expose
    @SerializedName("bg")
    public Addresse shippingAddress;
    @Expose
    @SerializedName("bh")
    public TimeSlot timeSlot;
    @Expose
    @SerializedName("bi")
    private long reversalInvoiceId;
    @Expose
    @SerializedName("bj")
    private boolean reverse;
    @Expose
    @SerializedName("bk")
    private String noteSignature;
    @Expose
    @SerializedName("bl")
    private NoteClientInformation noteClientInformation;

    /**
     * The attribute, payer, tax and cancellation lists always start empty here. details and
     * payments are kept as passed.
     */
    public NoteTicket(Context context, long idNote, long idTicket, int codeDevice, String typeDocument,
                      String typeOperation, String softwareVersion, SaleMethod saleMethod, String date,
                      ArrayList<OrderDetail> details, String comment, Service service, int level,
                      int nNote, String rNote, int nTicket, String ticketReference, int nInvoice,
                      String invoiceReference, PaymentArrayList payments, String orderReference,
                      String society, String address, String postalCode, String city,
                      String codeCountry, UserLog log, JsonArray invoicingTerms) {
        this.idNote = idNote;
        this.idTicket = idTicket;
        this.codeDevice = codeDevice;
        this.typeDocument = typeDocument;
        this.typeOperation = typeOperation;
        this.softwareVersion = softwareVersion;
        this.saleMethod = saleMethod;
        this.date = date;
        this.details = details;
        // Texts that screens and printing test with isEmpty() are never left null.
        this.comment = (comment == null) ? "" : comment;
        this.service = service;
        this.level = level;
        this.nNote = nNote;
        this.rNote = (rNote == null) ? "" : rNote;
        this.nTicket = nTicket;
        this.ticketReference = (ticketReference == null) ? "" : ticketReference;
        this.nInvoice = nInvoice;
        this.invoiceReference = (invoiceReference == null) ? "" : invoiceReference;
        this.payments = payments;
        this.orderReference = (orderReference == null) ? "" : orderReference;
        this.society = society;
        this.address = address;
        this.postalCode = postalCode;
        this.city = city;
        this.codeCountry = codeCountry;
        this.invoicingTerms = invoicingTerms;
        // Null when no service is given, in which case toJSON leaves service_date out.
        this.serviceDate = (service != null) ? service.getDate() : null;
        // Goes through setLog so idLog and nLog come from the same operator. A null log gives 0
        // and an empty name.
        setLog(log);

        this.infoNotes = new ArrayList<>();
        this.listPayer = new ArrayList<>();
        this.taxes = new ArrayList<>();
        this.cancellations = new ArrayList<>();
    }

    /**
     * A new note of the logged operator, numbered for this device, carrying the point of sale
     * identity of the moment. withInfoNotes adds the attributes configured for the sale method, so
     * the operator is asked for them.
     */
    public static NoteTicket newInstance(Context context, Service service, SaleMethod saleMethod, boolean withInfoNotes) {
        // Device code from local preferences, 1 when never set.
        int codeDevice = LocalPreferenceManager.getInstance(context).getInteger(LocalPreferenceConstant.prefix, 1);
        // Numbering is per device code: stored numbers 4 and 7 for code 2 give 8, and the
        // reference built next starts with "2-" followed by 15 digits of creation time.
        int nNote = getNextNoteNumber(codeDevice);
        // Device code and creation time keep the reference unique across the tills of a multipos
        // group, whose local numbering cannot see each other.
        String rNote = codeDevice + "-" + new SimpleDateFormat("yyMMddHHmmssSSS", Locale.ROOT).format(new Date());

        // Without point-of-sale info the identity fields stay empty and invoicingTerms stays an
        // empty array. toJSON serializes invoicingTerms without a null check, so it must never be
        // null.
        PointOfSale pointOfSale = MyApplication.getPointOfSaleInfos();
        String society = "", address = "", postalCode = "", city = "", country = "";
        JsonArray invoicingTerms = new JsonArray();
        if (pointOfSale != null) {
            society = pointOfSale.getName();
            address = pointOfSale.getAddress();
            postalCode = pointOfSale.getPostalCode();
            city = pointOfSale.getCity();
            country = pointOfSale.getCountry().getCode();
            // Replaced only when non-null, which keeps invoicingTerms non-null.
            if (pointOfSale.getInvoicingTerms() != null)
                invoicingTerms = pointOfSale.getInvoicingTerms();
        }

        // A new note is at ONGOING with ids 0 (not stored yet), no ticket or invoice references
        // and no payments. Its date is the creation time from Tools.now().
        NoteTicket note = new NoteTicket(context, 0, 0, codeDevice,
                context.getString(R.string.note_ticket_document_note),
                context.getString(R.string.note_ticket_operation_sale),
                MyApplication.getInstance().getAppName(), saleMethod, Tools.now(), new ArrayList<>(), "",
                service, ONGOING, nNote, rNote, 0, "", 0, "", new PaymentArrayList(), "",
                society, address, postalCode, city, country,
                MyApplication.getInstance().getUserLogManager().getLoggedOperator(), invoicingTerms);
        // Never printed (-1): the first print, the original, brings a counter to 0, so
        // TicketManager marks only reprints as duplicates, and InsertNoteTask can audit a note
        // closed without its note having been printed. The ticket and invoice counters start
        // at -1 on any note, as the note store keeps only this one.
        note.nbPrintN = -1;

        // saleMethod must be non-null here, because its id is read to load the attributes for that
        // sale method.
        if (withInfoNotes) {
            note.infoNotes.addAll(MyApplication.getInstance().getDatabase().infoNoteHelper.getInBySm(saleMethod.getId()));
        }

        return note;
    }

    /**
     * The note of a webshop order, filled by TakeOrderActivity.getJsonOrder. Null when the order
     * cannot be read.
     */
    public static NoteTicket createFromOrderJSON(Activity activity, Order order) {
        // Any exception while building the note is logged and gives null, and so does a false
        // result from getJsonOrder.
        try {
            SaleMethod saleMethod = MyApplication.getInstance().getDatabase().saleMethodHelper.get(order.getSaleMethod().getId());
            // Built without configured attributes. The order id and reference are set before
            // getJsonOrder is given the note.
            NoteTicket note = newInstance(activity, ServiceManager.getInstance().getCurrent(), saleMethod, false);
            note.orderId = order.getId();
            note.setOrderReference(order.getReference());

            if (TakeOrderActivity.getJsonOrder(activity, note, order))
                return note;
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        return null;
    }

    /**
     * One more than the highest note number this device code has stored, 1 when there is none.
     */
    private static int getNextNoteNumber(int codeDevice) {
        // MAX over no rows returns a single NULL row, so the isNull check keeps 1 for a device's
        // first note.
        int n = 1;
        // The device code is bound as a query parameter, not concatenated into the SQL.
        Cursor c = MyApplication.getInstance().getDatabase().myDataBase.rawQuery(
                "SELECT MAX(N_NOTE) FROM " + SharedNoteHelper.MAIN_TABLE + " WHERE CODE_DEVICE = ?",
                new String[]{String.valueOf(codeDevice)});
        if (c.moveToFirst() && !c.isNull(0)) {
            n = c.getInt(0) + 1;
        }
        // Closed before returning so the cursor is released on every path that reaches here.
        c.close();
        return n;
    }

    // ---------------------------------------------------------------------------------------
    // Identity
    // ---------------------------------------------------------------------------------------

    public long getIdNote() {
        return idNote;
    }

    public void setIdNote(long idNote) {
        this.idNote = idNote;
    }

    public long getIdTicket() {
        return idTicket;
    }

    public void setIdTicket(long idTicket) {
        this.idTicket = idTicket;
    }

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    public int getCodeDevice() {
        return codeDevice;
    }

    public String getTypeDocument() {
        return typeDocument;
    }

    public void setTypeDocument(String typeDocument) {
        this.typeDocument = typeDocument;
    }

    public String getTypeOperation() {
        return typeOperation;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public SaleMethod getSaleMethod() {
        return saleMethod;
    }

    public String getDate() {
        return date;
    }

    public Service getService() {
        return service;
    }

    public String getServiceDate() {
        return serviceDate;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * For webshop orders, whose level is the id of an OrderLevel.
     */
    public void setLevel(long level) {
        // Narrowed to int: ORDER_CANCELLED's -1 stays -1, and ids beyond int range would wrap.
        this.level = (int) level;
    }

    public int getnNote() {
        return nNote;
    }

    public String getrNote() {
        return rNote;
    }

    public int getrServiceNote() {
        return rServiceNote;
    }

    public void setrServiceNote(int rServiceNote) {
        this.rServiceNote = rServiceNote;
    }

    public String getTicketReference() {
        return ticketReference;
    }

    public void setTicketReference(String ticketReference) {
        // Null becomes "", so getIdentification and getFulleQRCODE can call isEmpty without a null
        // check.
        this.ticketReference = (ticketReference == null) ? "" : ticketReference;
    }

    public String getInvoiceReference() {
        return invoiceReference;
    }

    public void setInvoiceReference(String invoiceReference) {
        this.invoiceReference = (invoiceReference == null) ? "" : invoiceReference;
    }

    public String getOrderReference() {
        return orderReference;
    }

    public void setOrderReference(String orderReference) {
        this.orderReference = (orderReference == null) ? "" : orderReference;
    }

    /**
     * The document number: the ticket reference once the note is closed, the note reference
     * before.
     */
    public String getIdentification() {
        // A CLOSED or SYNCHRONIZED note with a ticket reference returns it. A PAYABLE note, or a
        // closed one whose ticket reference is still empty, returns rNote.
        if (level > PAYABLE && !ticketReference.isEmpty())
            return ticketReference;
        return rNote;
    }

    public String getSociety() {
        return society;
    }

    public String getAddress() {
        return address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getCodeCountry() {
        return codeCountry;
    }

    public JsonArray getInvoicingTerms() {
        return invoicingTerms;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = (comment == null) ? "" : comment;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public long getReversalInvoiceId() {
        return reversalInvoiceId;
    }

    public void setReversalInvoiceId(long reversalInvoiceId) {
        this.reversalInvoiceId = reversalInvoiceId;
    }

    public int getSended() {
        return sended;
    }

    public void setSended(int sended) {
        this.sended = sended;
    }

    /**
     * Id of the highest kitchen level already claimed, 0 when none.
     */
    public long getCurrentSendedPosition() {
        return currentSendedPosition;
    }

    public void setCurrentSendedPosition(long currentSendedPosition) {
        this.currentSendedPosition = currentSendedPosition;
    }

    // ---------------------------------------------------------------------------------------
    // Operator
    // ---------------------------------------------------------------------------------------

    public UserLog getLog() {
        return log;
    }

    public void setLog(UserLog log) {
        this.log = log;
        // idLog and nLog are derived here, so set the operator only through this method to keep
        // the three fields in step.
        this.idLog = (log != null) ? log.getId() : 0;
        this.nLog = (log != null) ? log.getFullName() : "";
    }

    public long getIDLog() {
        return idLog;
    }

    public String getNLog() {
        return nLog;
    }

    // ---------------------------------------------------------------------------------------
    // Client
    // ---------------------------------------------------------------------------------------

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        // Plain setter: unlike the three-argument overload, it never touches the fidelity flags of
        // the lines.
        this.client = client;
    }

    /**
     * reset is set when the operator changes the client: lines paid with the fidelity points of
     * the previous client are charged again.
     */
    public void setClient(Context context, Client client, boolean reset) {
        // Compares clients by id and treats two nulls as the same. Replacing client 5 with another
        // instance of client 5 keeps the flags, while client 6 clears them.
        boolean sameClient = (this.client == null) ? client == null
                : (client != null && client.getId() == this.client.getId());
        // Without reset the client changes but the line flags are left as they are.
        if (reset && !sameClient) {
            for (OrderDetail detail : details) {
                if (detail.getUsedFidelityPoints())
                    detail.setUsedFidelityPoints(false);
            }
        }
        this.client = client;
    }

    public Client getClientShipping() {
        return clientShipping;
    }

    public void setClientShipping(Client clientShipping) {
        this.clientShipping = clientShipping;
    }

    public Calendar getDateExecution() {
        return dateExecution;
    }

    public void setDateExecution(Calendar dateExecution) {
        this.dateExecution = dateExecution;
    }

    public PmsBooking getPmsBooking() {
        return pmsBooking;
    }

    public void setPmsBooking(PmsBooking pmsBooking) {
        this.pmsBooking = pmsBooking;
    }

    /**
     * The client account movement recorded with this ticket, or null.
     */
    public CreditHistory getCreditHistory() {
        // Null before the ticket is stored (idTicket 0 or less) or without a client. The lookup
        // itself uses only the ticket id.
        if (idTicket <= 0 || client == null)
            return null;
        return MyApplication.getInstance().getDatabase().accountClientHistoryHelper.get(idTicket);
    }

    public NoteClientInformation getNoteClientInformation() {
        return noteClientInformation;
    }

    public void setNoteClientInformation(NoteClientInformation noteClientInformation) {
        this.noteClientInformation = noteClientInformation;
    }

    public float getCurrentFidelityPoints() {
        return (client != null) ? client.getFidelityPoints() : 0F;
    }

    /**
     * Index 0 holds the points earned by the lines, index 1 the points spent on lines paid with
     * points.
     */
    public float[] getTotalPointsArray() {
        // A line earning 10 points plus a line paid with 50 points give {10, 50}. Only top-level
        // lines are counted.
        float[] points = new float[]{0F, 0F};
        for (OrderDetail detail : details) {
            if (detail.getUsedFidelityPoints())
                points[1] += detail.getTotalFidelitesPoints();
            else
                points[0] += detail.getTotalPoints();
        }
        return points;
    }

    /**
     * True when the client has points and a line can be paid with them: not discounted, not
     * blocked, with a cost in points, and not made free otherwise.
     */
    public boolean displayFidelityPopUp() {
        // Checks the FIDELITY_GESTION option and a positive balance before looking at any line.
        if (client == null || !MerchantAccount.Companion.getInstance().hasOption("FIDELITY_GESTION")
                || client.getFidelityPoints() <= 0)
            return false;

        for (OrderDetail detail : details) {
            if (detail.getDiscount() != 0 || detail.getOrderable().isBlocked())
                continue;
            // A line made free by points is not skipped here, so it can still make the method
            // return true.
            if (detail.isFree() && !detail.getUsedFidelityPoints())
                continue;
            if (detail.getOrderable().getFidelityPoints() > 0)
                return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Lines
    // ---------------------------------------------------------------------------------------

    public ArrayList<OrderDetail> getDetails() {
        return details;
    }

    public void addDetail(OrderDetail detail) {
        // Ids are not checked, so with duplicate ids getDetail returns the first match.
        details.add(detail);
    }

    /**
     * The line with this id, or null.
     */
    public OrderDetail getDetail(long id) {
        for (OrderDetail detail : details) {
            if (detail.getId() == id)
                return detail;
        }
        return null;
    }

    /**
     * Records a removed line, for the cancellation slip of the kitchen.
     */
    public void addCancellation(OrderDetail detail) {
        cancellations.add(detail);
    }

    public ArrayList<OrderDetail> getCancellations() {
        return cancellations;
    }

    /**
     * Lines and attribute lines at every depth.
     */
    public int getNLines() {
        // Each line counts itself and its own attributes, so the total covers every depth.
        int nLines = 0;
        for (OrderDetail detail : details) {
            nLines += detail.getNLines();
        }
        return nLines;
    }

    /**
     * Number of items, the sum of the quantities of the top-level lines.
     */
    public int getQuantity() {
        int quantity = 0;
        for (OrderDetail detail : details) {
            // Attributes are not counted. Two burgers with extras plus one drink give 3.
            quantity += detail.getQuantity();
        }
        return quantity;
    }

    public String getDetailResume() {
        return detailResume;
    }

    public void setDetailResume(String detailResume) {
        this.detailResume = detailResume;
    }

    /**
     * The lines as "quantity name", joined by commas.
     */
    public String getDynamicDetailResume() {
        ArrayList<String> lines = new ArrayList<>();
        for (OrderDetail detail : details) {
            // Only top-level lines appear, each with the quantity and the short name of its
            // product.
            lines.add(detail.getQuantity() + " " + detail.getOrderable().getShortName());
        }
        return Tools.implode(", ", lines);
    }

    /**
     * The lowest kitchen level among the lines not yet claimed, or null when every level is
     * claimed.
     */
    public KitchenLevel getNextLevelToSend() {
        // Picks the smallest kitchen level id, not the position: unclaimed lines at levels 3 and 1
        // give level 1. Lines without a level are ignored.
        KitchenLevel next = null;
        for (OrderDetail detail : details) {
            KitchenLevel kitchenLevel = detail.getOrderable().getKitchenLevel();
            if (kitchenLevel == null || detail.isClaimed())
                continue;
            if (next == null || kitchenLevel.getId() < next.getId())
                next = kitchenLevel;
        }
        return next;
    }

    /**
     * The unclaimed lines of this kitchen level, as "quantity name".
     */
    public ArrayList<String> getDetailsWithLevel(KitchenLevel level) {
        ArrayList<String> lines = new ArrayList<>();
        for (OrderDetail detail : details) {
            KitchenLevel kitchenLevel = detail.getOrderable().getKitchenLevel();
            // Compares level ids, so a different KitchenLevel object with the same id still
            // matches.
            if (kitchenLevel != null && kitchenLevel.getId() == level.getId() && !detail.isClaimed())
                lines.add(detail.getQuantity() + " " + detail.getOrderable().getShortName());
        }
        return lines;
    }

    /**
     * True when the whole note carries one discount: every line that is not free has the same
     * percentage above 0.
     */
    public boolean hasDiscount() {
        return getNoteDiscount() > 0F;
    }

    private float getNoteDiscount() {
        // -1 means no non-free line has been seen yet. Discounts 10 and 10 give 10, 10 and 0 give
        // 0, and a note of only free lines gives max(-1, 0) = 0.
        float discount = -1F;
        for (OrderDetail detail : details) {
            if (detail.isFree())
                continue;
            if (discount < 0F)
                discount = detail.getDiscount();
            else if (discount != detail.getDiscount())
                return 0F;
        }
        return Math.max(discount, 0F);
    }

    /**
     * The discount the note applies to a product: that of a discounted line of the product, else
     * of the rubric, else the note discount.
     */
    public float getDiscountForObject(long idProduct, long idRubric) {
        // Product lines are searched before rubric lines, so a 20% line of the product wins over a
        // 10% line of its rubric. A line with no discount never matches.
        for (OrderDetail detail : details) {
            if (detail.getOrderable().getId() == idProduct && detail.getDiscount() > 0F)
                return detail.getDiscount();
        }
        for (OrderDetail detail : details) {
            if (detail.getOrderable().getRubric() == idRubric && detail.getDiscount() > 0F)
                return detail.getDiscount();
        }
        return getNoteDiscount();
    }

    // ---------------------------------------------------------------------------------------
    // Attributes (info notes)
    // ---------------------------------------------------------------------------------------

    public ArrayList<InfoNote> getInfoNotes() {
        return infoNotes;
    }

    public void setInfoNotes(ArrayList<InfoNote> infoNotes) {
        this.infoNotes = infoNotes;
    }

    /**
     * The attribute with this id, or null.
     */
    public InfoNote hasAttribute(long id) {
        // Linear search that returns the first attribute with the id.
        for (InfoNote infoNote : infoNotes) {
            if (infoNote.getId() == id)
                return infoNote;
        }
        return null;
    }

    /**
     * The table attribute, or null.
     */
    public InfoNote getLocations() {
        // The table attribute id comes from the merchant account. The result is null when the note
        // does not carry that attribute.
        return hasAttribute(MerchantAccount.Companion.getInstance().getID_TableAttribute());
    }

    public String getLocationsImplode(boolean valuesOnly, boolean distinct, String separator) {
        InfoNote locations = getLocations();
        return (locations != null) ? locations.getImplode(valuesOnly, distinct, separator) : "";
    }

    /**
     * The people attribute, or null.
     */
    public InfoNote getPeopleInformation(Context context) {
        return hasAttribute(MerchantAccount.Companion.getInstance().getID_PeopleAttribute());
    }

    /**
     * Sets the number of people, adding the people attribute when the note lacks it and the
     * account defines one.
     */
    public void setPeopleInformation(Context context, int people) {
        // nPeople is set even when no people attribute can be added below.
        this.nPeople = people;
        InfoNote infoNote = getPeopleInformation(context);
        if (infoNote == null) {
            // Looks the account's people attribute up in the local database. When it is not found,
            // the method returns with nPeople set but no attribute value.
            infoNote = MyApplication.getInstance().getDatabase().infoNoteHelper.getInByID(MerchantAccount.Companion.getInstance().getID_PeopleAttribute());
            if (infoNote == null)
                return;
            infoNotes.add(infoNote);
        }
        // Replaces earlier values, so 4 people leaves the attribute holding the single value "4".
        infoNote.getValues().clear();
        infoNote.addValue(String.valueOf(people));
    }

    public int getnTable() {
        return nTable;
    }

    public void setnTable(int nTable) {
        this.nTable = nTable;
    }

    public int getnParts() {
        return nParts;
    }

    public void setnParts(int nParts) {
        this.nParts = nParts;
    }

    // ---------------------------------------------------------------------------------------
    // Payers and payments
    // ---------------------------------------------------------------------------------------

    public List<Payer> getListPayer() {
        return listPayer;
    }

    public void setListPayer(List<Payer> listPayer) {
        this.listPayer = listPayer;
    }

    /**
     * The payer with this number, or null.
     */
    public Payer getPayer(int numberPayer) {
        if (listPayer == null)
            return null;
        for (Payer payer : listPayer) {
            // getNumberPayer is cast to int before the comparison.
            if ((int) payer.getNumberPayer() == numberPayer)
                return payer;
        }
        return null;
    }

    /**
     * The highest payer number, 0 without payers.
     */
    public int getLastIdPayer() {
        int last = 0;
        if (listPayer != null) {
            for (Payer payer : listPayer) {
                // Payers numbered 1, 3 and 2 give 3.
                last = Math.max(last, (int) payer.getNumberPayer());
            }
        }
        return last;
    }

    public PaymentArrayList getPayments() {
        return payments;
    }

    /**
     * The amount still to pay: dynamic total less payments. Zero or below, the note is paid.
     */
    public double getChange() {
        // Rounded to 2 decimals to absorb float error. A total of 25.00 with 20.00 paid gives 5.0,
        // and with 30.00 paid gives -5.0, which is the change due.
        return Tools.round(getDynamicTotalTTC() - payments.getTotal(), 2);
    }

    /**
     * The change to give back, as a negative movement, once payments reach the total: null while
     * something is still to pay, a zero movement when paid exactly. Change of a coin acceptor
     * payment is given by the coin acceptor.
     */
    public Movement getOverPayment(Context context) {
        // From here on rest is 0 or negative, so the movement amount is the change as a negative
        // number, or 0 for an exact payment.
        float rest = Tools.round(getDynamicTotalTTC() - payments.getTotal(), 2);
        if (rest > 0F)
            return null;

        long idPaymentMean = MovementConstant.CASH;
        // Only the last payment decides. When it was made by coin acceptor the change is booked
        // under the coin-acceptor change mean, otherwise under cash.
        if (!payments.isEmpty() && payments.get(payments.size() - 1).getPaymentMean().getId() == MovementConstant.COIN_ACCEPTOR)
            idPaymentMean = MovementConstant.CHANGE_COIN_ACCEPTOR;

        // The date falls back from the service to the stored serviceDate. The operator is whoever
        // is logged in now, not the note's operator.
        return new Movement(1, 1, MovementConstant.getStaticPaymentMean(context, idPaymentMean), rest,
                Tools.now(), (service != null) ? service.getDate() : serviceDate, "",
                MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(), null);
    }

    public float getTips() {
        float tips = 0F;
        // Adds the tip part of each payment, then rounds once at the end.
        for (Movement movement : payments) {
            tips += movement.getSumForTips();
        }
        return Tools.round(tips, 2);
    }

    /**
     * The payments as "mean amount", joined by " / ".
     */
    public String getPaymentResume() {
        String symbol = MerchantAccount.Companion.getInstance().getCurrency().getSymbol();
        ArrayList<String> lines = new ArrayList<>();
        for (Movement movement : payments) {
            lines.add(movement.getPaymentMean().getName() + " " + Tools.roundDecimals(MyApplication.getInstance(), movement.getSum()) + symbol);
        }
        return Tools.implode(" / ", lines);
    }

    // ---------------------------------------------------------------------------------------
    // Totals and taxes
    // ---------------------------------------------------------------------------------------

    /**
     * Stored total, set when the note is saved or the ticket closed.
     */
    public float getTotalTTC() {
        return totalTTC;
    }

    public void setTotalTTC(float totalTTC) {
        this.totalTTC = totalTTC;
    }

    public float getTotalHT() {
        return totalHT;
    }

    public void setTotalHT(float totalHT) {
        this.totalHT = totalHT;
    }

    public ArrayList<NoteTaxe> getTaxes() {
        return taxes;
    }

    public void setTaxes(ArrayList<NoteTaxe> taxes) {
        this.taxes = taxes;
    }

    /**
     * Total computed from the current lines, each line and attribute with its own tax grouping,
     * as TaxeManager does.
     */
    public float getDynamicTotalTTC() {
        // Adds lines, then attributes at every depth through sumTTC, and rounds once at the end
        // rather than per line.
        return Tools.round(sumTTC(details), 2);
    }

    private static float sumTTC(List<OrderDetail> details) {
        float total = 0F;
        for (OrderDetail detail : details) {
            // The line's own total is taken with false, and its attributes are added through the
            // recursion, which also reaches attributes of attributes.
            total += detail.getDynamicTotalTTC(false) + sumTTC(detail.getAttributes());
        }
        return total;
    }

    /**
     * Total before taxes computed from the current lines.
     */
    public float getSubTotal() {
        return Tools.round(sumHT(details), 2);
    }

    private static float sumHT(List<OrderDetail> details) {
        float total = 0F;
        for (OrderDetail detail : details) {
            // Same walk as sumTTC, using the before-tax amounts.
            total += detail.getDynamicTotalHT(false) + sumHT(detail.getAttributes());
        }
        return total;
    }

    public float getAmountWithoutDiscount() {
        float amount = 0F;
        for (OrderDetail detail : details) {
            // Sums only top-level lines, unlike sumTTC and sumHT, which recurse into attributes.
            amount += detail.getAmountWithoutDiscount();
        }
        return Tools.round(amount, 2);
    }

    /**
     * Average amount per person, 0 without people.
     */
    public float getAmountPerPeople(Context context) {
        if (nPeople <= 0)
            return 0F;
        // Uses the stored total, not the dynamic one: 100.00 for 3 people gives 33.33.
        return Tools.round(getTotalTTC() / nPeople, 2);
    }

    // ---------------------------------------------------------------------------------------
    // Printing
    // ---------------------------------------------------------------------------------------

    public int getNbPrintN() {
        // nbPrintG and nbPrintJ start at 0 while the other counters start at -1. nbPrintG is the
        // count generateGTicket writes into the gift reference.
        return nbPrintN;
    }

    public void setNbPrintN(int nbPrintN) {
        this.nbPrintN = nbPrintN;
    }

    public int getNbPrintF() {
        return nbPrintF;
    }

    public void setNbPrintF(int nbPrintF) {
        this.nbPrintF = nbPrintF;
    }

    public int getNbPrintG() {
        return nbPrintG;
    }

    public void setNbPrintG(int nbPrintG) {
        this.nbPrintG = nbPrintG;
    }

    public int getNbPrintT() {
        return nbPrintT;
    }

    public void setNbPrintT(int nbPrintT) {
        this.nbPrintT = nbPrintT;
    }

    public int getNbPrintJ() {
        return nbPrintJ;
    }

    public void setNbPrintJ(int nbPrintJ) {
        this.nbPrintJ = nbPrintJ;
    }

    public void setNoteSignature(String noteSignature) {
        this.noteSignature = noteSignature;
    }

    /**
     * The short signature printed on the document (NF525: characters 3, 7, 13 and 19).
     */
    public String getRestitutionSignature(Context context) {
        // Returns "" until a signature of at least 19 characters has been set.
        return restitution(noteSignature);
    }

    public String formatDateText() {
        return formatDate(date);
    }

    /**
     * Reference of a gift ticket: the document number and the gift ticket count.
     */
    public String generateGTicket() {
        // A closed ticket referenced R with nbPrintG 2 gives "R-G2". Before closing, the note
        // reference takes the place of R.
        return getIdentification() + "-G" + nbPrintG;
    }

    /**
     * Content of the QR code printed on a closed ticket, empty before the ticket has a reference.
     */
    public String getFulleQRCODE() {
        // "id" appears only once the ticket has a cloud id. The total is the stored totalTTC, not
        // the dynamic one.
        if (ticketReference.isEmpty())
            return "";
        JSONObject json = new JSONObject();
        try {
            if (cloudId > 0)
                json.put("id", cloudId);
            json.put("r_ticket", ticketReference);
            json.put("date", date);
            json.put("total", totalTTC);
            json.put("signature", restitution(noteSignature));
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException", e);
        }
        return json.toString();
    }

    private static String restitution(String signature) {
        if (signature == null || signature.length() < 19)
            return "";
        // The leading "" makes this string concatenation. Without it the four chars would be added
        // as numbers.
        return "" + signature.charAt(2) + signature.charAt(6) + signature.charAt(12) + signature.charAt(18);
    }

    private static String formatDate(String date) {
        if (date == null)
            return "";
        try {
            // Parsed and formatted in the default locale as a short date with a medium time. If
            // parsing fails the stored text is returned as is, and null gives "".
            Date parsed = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).parse(date);
            if (parsed != null)
                return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault()).format(parsed);
        } catch (ParseException e) {
            Debug.e(TAG, "ParseException " + e.getMessage());
        }
        return date;
    }

    // ---------------------------------------------------------------------------------------
    // JSON
    // ---------------------------------------------------------------------------------------

    /**
     * The note or ticket as posted to the back office (/notes, /tickets). "id" is present only
     * once the document has a cloud id, so a second send updates it; "local_id" is the ticket id
     * of a closed ticket and the note id of an open note.
     */
    public JSONObject toJSON(Context context) {
        JSONObject json = new JSONObject();
        try {
            if (cloudId > 0)
                json.put("id", cloudId);
            // A ticket with idNote 12 and idTicket 40 at CLOSED sends local_id 40. The same note
            // at ONGOING sends 12.
            json.put("local_id", (level > PAYABLE) ? idTicket : idNote);
            json.put("id_note", idNote);
            if (orderId > 0)
                json.put("id_order", orderId);
            json.put("code_device", codeDevice);
            // Device name from local preferences, "" when never set.
            json.put("device_name", LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.DEVICE_NAME, ""));
            json.put("software_version", softwareVersion);
            json.put("type_document", typeDocument);
            json.put("type_operation", typeOperation);
            json.put("level", level);

            json.put("date", date);
            // A null serviceDate removes the key, because org.json's put drops a mapping whose
            // value is null.
            json.put("service_date", serviceDate);
            if (service != null)
                json.put("id_service", service.getId());
            if (saleMethod != null) {
                json.put("id_sale_method", saleMethod.getId());
                json.put("sale_method", saleMethod.getName());
            }

            json.put("n_note", nNote);
            json.put("r_note", rNote);
            json.put("n_service_note", rServiceNote);
            json.put("n_ticket", nTicket);
            json.put("r_ticket", ticketReference);
            json.put("n_invoice", nInvoice);
            json.put("r_invoice", invoiceReference);
            json.put("reference", orderReference);
            json.put("reversal_invoice_id", reversalInvoiceId);
            json.put("reverse", reverse ? 1 : 0);
            json.put("signature", noteSignature);

            json.put("society", society);
            json.put("address", address);
            json.put("postal_code", postalCode);
            json.put("city", city);
            json.put("country", codeCountry);
            // Copies the Gson array into an org.json array through its JSON text. invoicingTerms
            // must be non-null here.
            json.put("invoicing_terms", new JSONArray(invoicingTerms.toString()));

            json.put("id_operator", idLog);
            json.put("n_operator", nLog);

            if (client != null) {
                json.put("id_client", client.getId());
                // The client is sent both as an id and as its full JSON.
                json.put("client", client.toJSON());
            }

            json.put("comment", comment);
            json.put("n_people", nPeople);
            json.put("n_table", nTable);
            json.put("n_parts", nParts);
            // The line count and resume are computed now, while the totals below are the stored
            // ones, so they can disagree if the lines changed after the last save.
            json.put("n_lines", getNLines());
            json.put("detail_resume", getDynamicDetailResume());

            json.put("total_ttc", totalTTC);
            json.put("total_ht", totalHT);
            json.put("total_tips", getTips());

            JSONArray jsonDetails = new JSONArray();
            for (OrderDetail detail : details) {
                jsonDetails.put(detail.toJSON());
            }
            json.put("details", jsonDetails);

            JSONArray jsonTaxes = new JSONArray();
            for (NoteTaxe taxe : taxes) {
                jsonTaxes.put(taxe.toJSON());
            }
            json.put("taxes", jsonTaxes);

            json.put("payments", paymentsToJSON());
            json.put("attributes", attributesToJSON());

            if (pmsBooking != null)
                json.put("pms_booking", pmsBooking.toJSON());
        } catch (JSONException e) {
            // A JSONException stops the filling, so keys after the one that failed are missing
            // from the returned object.
            Debug.e(TAG, "JSONException", e);
        }
        return json;
    }

    /**
     * The note as a webshop order for /orders, in the keys an Order is read with.
     */
    public JSONObject writeNEWOrderJSON(long idPointOfSale) {
        JSONObject json = new JSONObject();
        try {
            json.put("id_point_of_sale", idPointOfSale);
            json.put("reference", orderReference);
            // Requires a sale method, because saleMethod.getId() is read without a null check.
            json.put("id_sale_method", saleMethod.getId());
            // Sent as the order level id, so level must hold an OrderLevel id here (see
            // setLevel(long)).
            json.put("id_order_level", level);
            json.put("comment", comment);
            json.put("date_creation", date);

            if (dateExecution != null) {
                // The execution moment is split into a date field and an hour field. Locale.ROOT
                // keeps the digits ASCII whatever the device locale.
                json.put("date_execution", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(dateExecution.getTime()));
                json.put("hour_execution", new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(dateExecution.getTime()));
            }
            if (timeSlot != null)
                json.put("id_time_slot", timeSlot.getId());

            if (client != null)
                json.put("id_client", client.getId());
            if (clientShipping != null)
                json.put("id_client_receiver", clientShipping.getId());
            if (shippingAddress != null)
                json.put("id_destination_address", shippingAddress.getId());

            json.put("n_table", nTable);
            json.put("n_people", nPeople);
            // Unlike toJSON, this sends the stored detailResume, not the computed one.
            json.put("detail_resume", detailResume);
            json.put("total", totalTTC);
            json.put("id_operator", idLog);

            JSONArray jsonDetails = new JSONArray();
            for (OrderDetail detail : details) {
                jsonDetails.put(detail.toJSON());
            }
            json.put("details", jsonDetails);
            json.put("attributes", attributesToJSON());
            json.put("payments", paymentsToJSON());
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException", e);
        }
        return json;
    }

    private JSONArray paymentsToJSON() {
        JSONArray array = new JSONArray();
        for (Movement movement : payments) {
            array.put(movement.toJSON());
        }
        return array;
    }

    /**
     * One entry per attribute value, as an Order lists them.
     */
    private JSONArray attributesToJSON() throws JSONException {
        JSONArray array = new JSONArray();
        // A Table attribute with values 12 and 14 yields two entries with the same id and name. An
        // attribute without values yields none.
        for (InfoNote infoNote : infoNotes) {
            for (String value : infoNote.getValues()) {
                JSONObject json = new JSONObject();
                json.put("id", infoNote.getId());
                json.put("name", infoNote.getName());
                json.put("value", value);
                array.put(json);
            }
        }
        return array;
    }

    /**
     * The invoice side of a ticket: its own date and signature, the transmitter rows and the
     * customer identity frozen when the invoice was made.
     */
    public static class NoteClientInformation {
        @Expose
        @SerializedName("a")
        private final String date;
        @Expose
        @SerializedName("b")
        private final String signature;
        @Expose
        @SerializedName("c")
        private final boolean societyCustomer;
        @Expose
        @SerializedName("d")
        private final String fullName;
        @Expose
        @SerializedName("e")
        private final String address;
        @Expose
        @SerializedName("f")
        private final String postal;
        @Expose
        @SerializedName("g")
        private final String city;
        @Expose
        @SerializedName("h")
        private final ArrayList<String> transmitterRows;
        @Expose
        @SerializedName("i")
        private final ArrayList<String> customerRows;

        /**
         * Both row lists are kept as passed, not copied.
         */
        public NoteClientInformation(String date, String signature, boolean societyCustomer, String fullName,
                                     String address, String postal, String city,
                                     ArrayList<String> transmitterRows, ArrayList<String> customerRows) {
            this.date = date;
            this.signature = signature;
            this.societyCustomer = societyCustomer;
            this.fullName = fullName;
            this.address = address;
            this.postal = postal;
            this.city = city;
            this.transmitterRows = transmitterRows;
            this.customerRows = customerRows;
        }

        public boolean isSocietyCustomer() {
            return societyCustomer;
        }

        public String getFullName() {
            return fullName;
        }

        public String getAddress() {
            return address;
        }

        public String getPostal() {
            return postal;
        }

        public String getCity() {
            return city;
        }

        public ArrayList<String> getTransmitterRows() {
            return transmitterRows;
        }

        public ArrayList<String> getCustomerRows() {
            return customerRows;
        }

        /**
         * Shares formatDate and restitution with the outer class, so the invoice date and
         * signature are printed in the same way as the ticket's.
         */
        public String formatDateText() {
            return formatDate(date);
        }

        public String getRestitutionSignature(Context context) {
            return restitution(signature);
        }
    }
}
