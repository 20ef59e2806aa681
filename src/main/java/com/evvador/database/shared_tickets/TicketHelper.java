/*
 * Persists a closed note as a ticket row and rebuilds tickets from those rows. insert() runs
 * insertDB() in one transaction, which does the following in order. It numbers the ticket per
 * device, lets TaxeManager compute taxes and totals, and signs the ticket against the newest
 * stored one. It then writes the header and hands lines, taxes, attributes, payers, invoice
 * identity and payments to the other helpers reached through _MainDatabaseHelper, and finally
 * adjusts the client's credit. Reading goes through generate(), which maps a row of the COLUMNS
 * projection and, on request, loads lines and payments, caching sale methods, operators and
 * services across rows.
 */
package com.evvador.database.shared_tickets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.evvador.R;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.GetTicketsFilter;
import com.evvador.datas.InfoNote;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.Service;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.Payer;
import com.evvador.datas.taxes.NoteTaxe;
import com.evvador.datas.taxes.TaxeManager;
import com.evvador.utility.Debug;
import com.evvador.utility.PaymentArrayList;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Closed tickets in notes. Closing a note writes its header here, its lines through
 * NoteDetailHelper, its taxes through NoteTVAHelper (VAT) and AdditionalTaxHelper (additional
 * taxes), its attributes, payers and invoice identity, its payments through CashFlowHelper and
 * what it took from the client account. A ticket is never rewritten: only its level, cloud id,
 * client and print counters change afterwards.
 */
public class TicketHelper {

    private static final String TAG = "TicketHelper";

    public static final String TABLE = "notes";

    /**
     * In this table the ticket id is the _id primary key itself, the value that insert() returns.
     * ID_NOTE holds the id of the note the ticket was closed from.
     */
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_ID_CLOUD_CLIENT = "ID_CLOUD_CLIENT";
    private static final String COLUMN_LEVEL = "LEVEL";
    private static final String COLUMN_COMMENT = "COMMENT";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_ID_SERVICE = "ID_SERVICE";
    private static final String COLUMN_SERVICE_DATE = "SERVICE_DATE";
    private static final String COLUMN_ID_SALE_METHOD = "ID_SALE_METHOD";
    private static final String COLUMN_N_SALE_METHOD = "N_SALE_METHOD";
    private static final String COLUMN_TYPE_OPERATION = "TYPE_OPERATION";
    private static final String COLUMN_TYPE_DOCUMENT = "TYPE_DOCUMENT";
    private static final String COLUMN_N_LINES = "N_LINES";
    private static final String COLUMN_N_PEOPLE = "N_PEOPLE";
    private static final String COLUMN_N_TABLE = "N_TABLE";
    private static final String COLUMN_N_PARTS = "N_PARTS";
    private static final String COLUMN_CODE_DEVICE = "CODE_DEVICE";
    private static final String COLUMN_SOCIETY = "SOCIETY";
    private static final String COLUMN_ADDRESS = "ADDRESS";
    private static final String COLUMN_POSTAL_CODE = "POSTAL_CODE";
    private static final String COLUMN_CITY = "CITY";
    private static final String COLUMN_COUNTRY = "COUNTRY";
    private static final String COLUMN_ID_LOG = "ID_LOG";
    private static final String COLUMN_N_LOG = "N_LOG";
    private static final String COLUMN_SOFTWARE_VERSION = "SOFTWARE_VERSION";
    private static final String COLUMN_N_NOTE = "N_NOTE";
    private static final String COLUMN_R_NOTE = "R_NOTE";
    private static final String COLUMN_N_SERVICE_NOTE = "N_SERVICE_NOTE";
    private static final String COLUMN_N_TICKET = "N_TICKET";
    private static final String COLUMN_R_TICKET = "R_TICKET";
    private static final String COLUMN_R_INVOICE = "R_INVOICE";
    private static final String COLUMN_REFERENCE = "REFERENCE";
    private static final String COLUMN_ID_ORDER = "ID_ORDER";
    private static final String COLUMN_ID_BOOKING = "ID_BOOKING";
    private static final String COLUMN_DETAIL_RESUME = "DETAIL_RESUME";
    private static final String COLUMN_TOTAL_TTC = "TOTAL_TTC";
    private static final String COLUMN_TOTAL_HT = "TOTAL_HT";
    private static final String COLUMN_TOTAL_PAYMENTS = "TOTAL_PAYMENTS";
    private static final String COLUMN_JSON = "JSON";
    private static final String COLUMN_NB_PRINT_N = "NB_PRINT_N";
    private static final String COLUMN_NB_PRINT_F = "NB_PRINT_F";
    private static final String COLUMN_NB_PRINT_G = "NB_PRINT_G";
    private static final String COLUMN_NB_PRINT_T = "NB_PRINT_T";
    private static final String COLUMN_NB_PRINT_J = "NB_PRINT_J";
    private static final String COLUMN_CLOUD_ID = "CLOUD_ID";
    private static final String COLUMN_ID_REVERSAL = "ID_REVERSAL";
    private static final String COLUMN_REVERSE = "REVERSE";
    private static final String COLUMN_SIGNATURE = "SIGNATURE";

    /**
     * generate() reads these by position; add new columns at the end only.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_ID_NOTE, COLUMN_ID_CLOUD_CLIENT, COLUMN_LEVEL, COLUMN_COMMENT, COLUMN_DATE,
            COLUMN_ID_SERVICE, COLUMN_SERVICE_DATE, COLUMN_ID_SALE_METHOD, COLUMN_N_SALE_METHOD, COLUMN_TYPE_OPERATION, COLUMN_TYPE_DOCUMENT,
            COLUMN_N_PEOPLE, COLUMN_N_TABLE, COLUMN_N_PARTS, COLUMN_CODE_DEVICE, COLUMN_SOCIETY, COLUMN_ADDRESS, COLUMN_POSTAL_CODE,
            COLUMN_CITY, COLUMN_COUNTRY, COLUMN_ID_LOG, COLUMN_SOFTWARE_VERSION, COLUMN_N_NOTE, COLUMN_R_NOTE, COLUMN_N_SERVICE_NOTE,
            COLUMN_N_TICKET, COLUMN_R_TICKET, COLUMN_R_INVOICE, COLUMN_REFERENCE, COLUMN_ID_ORDER, COLUMN_ID_BOOKING, COLUMN_DETAIL_RESUME,
            COLUMN_TOTAL_TTC, COLUMN_TOTAL_HT, COLUMN_TOTAL_PAYMENTS, COLUMN_JSON, COLUMN_NB_PRINT_N, COLUMN_NB_PRINT_F, COLUMN_NB_PRINT_G,
            COLUMN_NB_PRINT_T, COLUMN_NB_PRINT_J, COLUMN_CLOUD_ID, COLUMN_ID_REVERSAL, COLUMN_REVERSE, COLUMN_SIGNATURE};

    private final SQLiteDatabase myDataBase;
    /**
     * The shared _MainDatabaseHelper. Every other helper the ticket needs, and the context used
     * for the people lookup, are reached through it.
     */
    private final _MainDatabaseHelper activity;

    public TicketHelper(_MainDatabaseHelper base) {
        this.activity = base;
        this.myDataBase = base.myDataBase;
        try {
            // The CREATE lacks IF NOT EXISTS and fails on every construction after the first; the
            // SQLException is logged and the rows are kept. The print counters, cloud id, reversal
            // id and REVERSE default to 0.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_NOTE + " INTEGER, " + COLUMN_ID_CLOUD_CLIENT + " INTEGER, " +
                    COLUMN_LEVEL + " INTEGER, " + COLUMN_COMMENT + " TEXT, " + COLUMN_DATE + " TEXT, " + COLUMN_ID_SERVICE + " INTEGER, " + COLUMN_SERVICE_DATE + " TEXT, " +
                    COLUMN_ID_SALE_METHOD + " INTEGER, " + COLUMN_N_SALE_METHOD + " TEXT, " + COLUMN_TYPE_OPERATION + " TEXT, " + COLUMN_TYPE_DOCUMENT + " TEXT, " +
                    COLUMN_N_LINES + " INTEGER, " + COLUMN_N_PEOPLE + " INTEGER, " + COLUMN_N_TABLE + " INTEGER, " + COLUMN_N_PARTS + " INTEGER, " +
                    COLUMN_CODE_DEVICE + " INTEGER, " + COLUMN_SOCIETY + " TEXT, " + COLUMN_ADDRESS + " TEXT, " + COLUMN_POSTAL_CODE + " TEXT, " + COLUMN_CITY + " TEXT, " +
                    COLUMN_COUNTRY + " TEXT, " + COLUMN_ID_LOG + " INTEGER, " + COLUMN_N_LOG + " TEXT, " + COLUMN_SOFTWARE_VERSION + " TEXT, " + COLUMN_N_NOTE + " INTEGER, " +
                    COLUMN_R_NOTE + " TEXT, " + COLUMN_N_SERVICE_NOTE + " INTEGER, " + COLUMN_N_TICKET + " INTEGER, " + COLUMN_R_TICKET + " TEXT, " + COLUMN_R_INVOICE + " TEXT, " +
                    COLUMN_REFERENCE + " TEXT, " + COLUMN_ID_ORDER + " INTEGER, " + COLUMN_ID_BOOKING + " INTEGER, " + COLUMN_DETAIL_RESUME + " TEXT, " +
                    COLUMN_TOTAL_TTC + " REAL, " + COLUMN_TOTAL_HT + " REAL, " + COLUMN_TOTAL_PAYMENTS + " REAL, " + COLUMN_JSON + " TEXT, " +
                    COLUMN_NB_PRINT_N + " INTEGER DEFAULT 0, " + COLUMN_NB_PRINT_F + " INTEGER DEFAULT 0, " + COLUMN_NB_PRINT_G + " INTEGER DEFAULT 0, " +
                    COLUMN_NB_PRINT_T + " INTEGER DEFAULT 0, " + COLUMN_NB_PRINT_J + " INTEGER DEFAULT 0, " + COLUMN_CLOUD_ID + " INTEGER DEFAULT 0, " +
                    COLUMN_ID_REVERSAL + " INTEGER DEFAULT 0, " + COLUMN_REVERSE + " INTEGER DEFAULT 0, " + COLUMN_SIGNATURE + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
        try {
            // Each index has its own try, so an existing table or index does not block the next
            // statement. SERVICE_DATE backs the date range of getAll(), and R_TICKET backs the
            // reference lookups.
            myDataBase.execSQL(" CREATE INDEX index_ticket_service ON " + TABLE + "(" + COLUMN_SERVICE_DATE + ")");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
        try {
            myDataBase.execSQL(" CREATE INDEX index_ticket_reference ON " + TABLE + "(" + COLUMN_R_TICKET + ")");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Closing
    // ---------------------------------------------------------------------------------------

    /**
     * Closes the note into a new ticket and returns the ticket id, also set on the note. All the
     * writes share one transaction: on any failure nothing is kept and 0 is returned. A note
     * that already carries a stored ticket is not written twice; its ticket id is returned.
     */
    public long insert(Context context, NoteTicket note) {
        Debug.d(TAG, "insert() is called");
        // A null note returns -99, a value distinct from the 0 of a failed transaction.
        if (note == null) return -99;
        // A ticket id that is set on the note but absent from the table does not count; the note
        // is closed again into a new row.
        if (note.getIdTicket() > 0 && exists(note.getIdTicket())) return note.getIdTicket();

        long id = 0;
        // Writes made on this connection by insertDB() and the helpers it calls are committed
        // together or not at all. Any throw skips setTransactionSuccessful(), so endTransaction()
        // rolls everything back.
        myDataBase.beginTransaction();
        try {
            id = insertDB(context, note);
            myDataBase.setTransactionSuccessful();
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
            // Resetting id keeps 0 as the result on any failure, so no id of a rolled-back row
            // reaches the caller or the note.
            id = 0;
        } finally {
            myDataBase.endTransaction();
        }
        // The note receives the id only after commit. After a failure it keeps its previous ticket
        // id and can be closed again.
        if (id > 0)
            note.setIdTicket(id);
        Debug.d(TAG, "idTicket = " + id);
        return id;
    }

    private boolean exists(long idTicket) {
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_ID}, COLUMN_ID + " = ?", new String[]{String.valueOf(idTicket)}, null, null, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    private long insertDB(Context context, NoteTicket note) {
        note.setTypeDocument(context.getString(R.string.helpers_document_ticket));

        // The ticket number follows the last one of this device: 1-41 is followed by 1-42.
        int nTicket = getNextTicketNumber(note.getCodeDevice());
        // The reference is the device code, a dash and the per-device number. It also becomes the
        // document of every payment below and is part of the signed data.
        String rTicket = note.getCodeDevice() + "-" + nTicket;
        note.setTicketReference(rTicket);

        // Taxes and totals are computed from the lines once the reference is set, so each tax
        // entry carries the ticket reference as its document.
        TaxeManager.INSTANCE.process(context, note);

        // The signature has to be computed after TaxeManager, since it signs the tax totals. It
        // must also come before this ticket's row is inserted, because getSignature() chains to
        // the newest stored row, which would otherwise be this ticket itself.
        String signature = getSignature(note, rTicket);
        note.setNoteSignature(signature);

        ContentValues values = new ContentValues();
        values.put(COLUMN_ID_NOTE, note.getIdNote());
        // -99 marks a ticket without a client, the same marker updateClient() writes.
        values.put(COLUMN_ID_CLOUD_CLIENT, note.getClient() != null ? note.getClient().getId() : -99);
        values.put(COLUMN_LEVEL, note.getLevel());
        values.put(COLUMN_COMMENT, note.getComment());
        values.put(COLUMN_DATE, note.getDate());
        // Without a service, ID_SERVICE is left NULL, and the service date comes from the note's
        // own serviceDate field instead.
        if (note.getService() != null)
            values.put(COLUMN_ID_SERVICE, note.getService().getId());
        values.put(COLUMN_SERVICE_DATE, note.getService() != null ? note.getService().getDate() : note.serviceDate);
        if (note.getSaleMethod() != null) {
            values.put(COLUMN_ID_SALE_METHOD, note.getSaleMethod().getId());
            values.put(COLUMN_N_SALE_METHOD, note.getSaleMethod().getName());
        }
        values.put(COLUMN_TYPE_OPERATION, note.getTypeOperation());
        values.put(COLUMN_TYPE_DOCUMENT, note.getTypeDocument());
        values.put(COLUMN_N_LINES, note.getNLines());

        InfoNote infoTable = note.getLocations();
        // The table number is the first integer value of the location attribute when the note has
        // one; otherwise it is the note's own nTable.
        values.put(COLUMN_N_TABLE, infoTable != null ? infoTable.getFirstIntValue() : note.getnTable());
        InfoNote infoPeople = note.getPeopleInformation(activity.myContext);
        // The people count comes from the people attribute when present. A value of "4" stores 4,
        // while a value that is not an integer keeps note.nPeople and is only logged.
        int people = note.nPeople;
        if (infoPeople != null) {
            try {
                people = Integer.parseInt(infoPeople.getFirstValue());
            } catch (NumberFormatException e) {
                Debug.e(TAG, "NumberFormatException " + e.getMessage());
            }
        }
        values.put(COLUMN_N_PEOPLE, people);
        values.put(COLUMN_N_PARTS, note.getnParts());

        values.put(COLUMN_CODE_DEVICE, note.getCodeDevice());
        values.put(COLUMN_SOCIETY, note.getSociety());
        values.put(COLUMN_ADDRESS, note.getAddress());
        values.put(COLUMN_POSTAL_CODE, note.getPostalCode());
        values.put(COLUMN_CITY, note.getCity());
        values.put(COLUMN_COUNTRY, note.getCodeCountry());
        values.put(COLUMN_ID_LOG, note.getIDLog());
        values.put(COLUMN_N_LOG, note.getNLog());
        values.put(COLUMN_SOFTWARE_VERSION, note.getSoftwareVersion());
        values.put(COLUMN_N_NOTE, note.getnNote());
        values.put(COLUMN_R_NOTE, note.getrNote());
        values.put(COLUMN_N_SERVICE_NOTE, note.getrServiceNote());
        values.put(COLUMN_N_TICKET, nTicket);
        values.put(COLUMN_R_TICKET, rTicket);
        values.put(COLUMN_R_INVOICE, note.getInvoiceReference());
        values.put(COLUMN_REFERENCE, note.getOrderReference());
        values.put(COLUMN_ID_ORDER, note.orderId);
        values.put(COLUMN_ID_BOOKING, note.bookingID);
        values.put(COLUMN_DETAIL_RESUME, note.getDynamicDetailResume());
        values.put(COLUMN_TOTAL_TTC, note.getTotalTTC());
        values.put(COLUMN_TOTAL_HT, note.getTotalHT());
        // TOTAL_PAYMENTS is the sum of the payment list at closing. It is stored so that tickets
        // read without details still carry it.
        values.put(COLUMN_TOTAL_PAYMENTS, note.getPayments().getTotal());
        // The invoicing terms are stored as their JSON text; generate() parses them back into a
        // Gson JsonArray.
        values.put(COLUMN_JSON, note.getInvoicingTerms().toString());
        values.put(COLUMN_NB_PRINT_N, note.getNbPrintN());
        values.put(COLUMN_NB_PRINT_F, note.getNbPrintF());
        values.put(COLUMN_NB_PRINT_G, note.getNbPrintG());
        values.put(COLUMN_NB_PRINT_T, note.getNbPrintT());
        values.put(COLUMN_NB_PRINT_J, note.getNbPrintJ());
        values.put(COLUMN_CLOUD_ID, note.getCloudId());
        values.put(COLUMN_ID_REVERSAL, note.getReversalInvoiceId());
        values.put(COLUMN_REVERSE, note.isReverse() ? 1 : 0);
        values.put(COLUMN_SIGNATURE, signature);

        // SQLiteDatabase.insert returns -1 on failure instead of throwing. The explicit throw
        // turns that failure into a rollback of the whole closing.
        long id = myDataBase.insert(TABLE, null, values);
        if (id <= 0)
            throw new SQLException("insert of the ticket failed");

        // lines and their taxes; the local stock follows the sold quantities
        activity.noteDetailHelper.insert(id, note, true);

        // taxes: the additional taxes of the lines' tax groupings apart from the VAT
        Set<Long> additionalIds = new HashSet<>();
        // Gathers the ids of the additional taxes carried by the tax codes of the lines and their
        // nested attribute lines. The note's tax entries are then split by those ids.
        collectAdditionalTaxes(note.getDetails(), additionalIds);
        ArrayList<NoteTaxe> vat = new ArrayList<>();
        ArrayList<NoteTaxe> additional = new ArrayList<>();
        // A tax whose rate id is one of those additional ids goes to AdditionalTaxHelper; every
        // other tax, including one without a rate, is stored as VAT. Example: if a line's tax code
        // has an additional tax of id 8, the entry with rate id 8 goes to the additional list and
        // the rest go to vat.
        for (NoteTaxe taxe : note.getTaxes()) {
            if (taxe.getTvaRate() != null && additionalIds.contains(taxe.getTvaRate().getId()))
                additional.add(taxe);
            else
                vat.add(taxe);
        }
        // The || short-circuits, so when the VAT insert fails the additional taxes are not
        // attempted. Either failure throws, which rolls back the transaction.
        if (!activity.noteTvaHelper.insertAll(id, vat) || !activity.additionalTaxHelper.insertAll(id, additional))
            throw new SQLException("insert of the taxes failed");

        activity.ticketAttributeHelper.insert(id, note.getInfoNotes());

        // Payers are stored only for a note split into parts. A note with nParts of 0 keeps no
        // payer rows, even if its list is not empty.
        if (note.getnParts() > 0 && note.getListPayer() != null) {
            for (Payer payer : note.getListPayer())
                activity.payerHelper.insertForTicket(id, payer);
        }

        if (note.getNoteClientInformation() != null)
            activity.noteClientHelper.insert(id, note.getNoteClientInformation());

        // payments: they travel to the server with the ticket, so they are stored as known there
        float clientAccount = 0;
        // Each payment takes the ticket reference as its document before it is stored. A payment
        // insert that returns 0 or less aborts the closing.
        for (Movement m : note.getPayments()) {
            m.setDocument(rTicket);
            if (activity.paymentHelper.insert(context, id, m, true) <= 0)
                throw new SQLException("insert of a payment failed");
            // Client-account payments are summed. Payments of 5 and 3 from the client account give
            // 8, which is recorded as -8 in the history and taken off the credit. When the note
            // has no client, the sum changes no credit.
            if (m.getPaymentMean().getId() == MovementConstant.CLIENT_ACCOUNT)
                clientAccount += m.getSum();
        }

        // What was paid from the client account is taken off the client's credit, with its
        // history row written first since it reads the credit before the operation.
        if (clientAccount != 0 && note.getClient() != null) {
            activity.accountClientHistoryHelper.insert(-clientAccount, id, note);
            activity.clientHelper.updateCredit(note.getClient().getId(), -clientAccount, 0);
        }

        // The open note now belongs to the ticket.
        if (note.getIdNote() > 0)
            activity.sharedNoteHelper.setTicketID(note.getIdNote(), id);

        return id;
    }

    /**
     * Recurses over lines and their attribute lines, and a null list ends that branch. A line
     * whose tax code or additional tax is null adds nothing.
     */
    private static void collectAdditionalTaxes(List<OrderDetail> details, Set<Long> ids) {
        if (details == null) return;
        for (OrderDetail detail : details) {
            if (detail.getOrderable().getTvaCode() != null && detail.getOrderable().getTvaCode().getAdditionalTax() != null)
                ids.add(detail.getOrderable().getTvaCode().getAdditionalTax().getId());
            collectAdditionalTaxes(detail.getAttributes(), ids);
        }
    }

    /**
     * MAX() over a device without tickets returns NULL, so that device's numbering starts at 1.
     * Numbers are counted per CODE_DEVICE over the whole table, so several devices can each have a
     * ticket numbered 1.
     */
    private int getNextTicketNumber(int codeDevice) {
        int n = 1;
        Cursor cursor = myDataBase.rawQuery(" SELECT MAX(" + COLUMN_N_TICKET + ") FROM " + TABLE + " WHERE " + COLUMN_CODE_DEVICE + " = ?", new String[]{String.valueOf(codeDevice)});
        if (cursor.moveToFirst() && !cursor.isNull(0))
            n = cursor.getInt(0) + 1;
        cursor.close();
        return n;
    }

    /**
     * NF525 signature of the ticket, chained to the previous ticket's. The signed data are the
     * totals per tax rate and the total in cents, the date (yyyyMMddHHmmss), the device code, the
     * ticket reference, the operation type, "N" for the first ticket or "O" after, and the
     * previous signature; the signature is their SHA-256 in URL-safe base64 (43 characters).
     */
    private String getSignature(NoteTicket note, String rTicket) {
        String previous = null;
        // The previous signature is that of the newest row in the whole table, whatever its
        // device, ordered by _id. An empty table gives null.
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_SIGNATURE}, null, null, null, null, COLUMN_ID + " DESC", "1");
        if (cursor.moveToFirst())
            previous = cursor.getString(0);
        cursor.close();

        // Each tax contributes its rate percent, a colon and its TTC total in cents, with taxes
        // joined by "|"; a tax without a rate shows 0. For example, a total of 11.5 becomes 1150
        // after rounding.
        StringBuilder taxes = new StringBuilder();
        for (NoteTaxe taxe : note.getTaxes()) {
            if (taxes.length() > 0) taxes.append("|");
            taxes.append(taxe.getTvaRate() != null ? taxe.getTvaRate().getPercent() : 0).append(":").append(Math.round(taxe.getTotalTTC() * 100));
        }

        String date = note.getDate();
        try {
            // The stored date is read as yyyy-MM-dd HH:mm:ss and rewritten without separators. If
            // it is null or cannot be parsed, the exception is logged and the date enters the data
            // unchanged.
            date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(note.getDate()));
        } catch (ParseException | NullPointerException e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }

        // Fields are joined by commas. With no previous ticket, the chain marker is "N" and the
        // last field is empty.
        String data = taxes + "," + Math.round(note.getTotalTTC() * 100) + "," + date + "," + note.getCodeDevice() + "," + rTicket + "," +
                note.getTypeOperation() + "," + (previous == null ? "N" : "O") + "," + (previous == null ? "" : previous);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            Debug.e(TAG, "NoSuchAlgorithmException " + e.getMessage());
            // If SHA-256 is unavailable, an empty string is returned and stored as the signature.
            return "";
        }
    }

    // ---------------------------------------------------------------------------------------
    // Reading
    // ---------------------------------------------------------------------------------------

    /**
     * The ticket with this id, with its lines and payments, or null.
     */
    public NoteTicket get(long idTicket) {
        return getFirst(COLUMN_ID + " = ?", new String[]{String.valueOf(idTicket)});
    }

    /**
     * The newest ticket whose ticket or invoice reference is this one, or null.
     */
    public NoteTicket get(String reference) {
        // Both references must match exactly here, unlike the LIKE search of getAll(). The same
        // value is bound to both placeholders.
        return getFirst(COLUMN_R_TICKET + " = ? OR " + COLUMN_R_INVOICE + " = ?", new String[]{reference, reference});
    }

    /**
     * Ordered by _id DESC with a limit of 1, so the newest match wins. Lines and payments are
     * always loaded, and the caches start empty. A row that fails to build is logged and null is
     * returned.
     */
    private NoteTicket getFirst(String where, String[] args) {
        NoteTicket ticket = null;
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, where, args, null, null, COLUMN_ID + " DESC", "1");
        if (cursor.moveToFirst()) {
            try {
                ticket = generate(cursor, true, new HashMap<>(), new HashMap<>(), new HashMap<>());
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }
        }
        cursor.close();
        return ticket;
    }

    /**
     * The tickets matching the filter: service dates (both included), sale method, level
     * condition, client, operator, service, part of a ticket or invoice reference, and document
     * type (1 tickets not invoiced, 2 invoices). Oldest first when order is 1, else newest
     * first; limit is {offset, count}, a count of 0 reading them all. Without details the
     * tickets come without lines and payments.
     */
    public List<NoteTicket> getAll(GetTicketsFilter filter) {
        // The where clause starts as the always-true " 1 " so that each filter can be appended
        // with AND. The args are added in the same order as their placeholders.
        StringBuilder where = new StringBuilder(" 1 ");
        List<String> args = new ArrayList<>();
        if (filter.fromDate != null) {
            where.append(" AND ").append(COLUMN_SERVICE_DATE).append(" >= ?");
            args.add(filter.fromDate);
        }
        if (filter.toDate != null) {
            where.append(" AND ").append(COLUMN_SERVICE_DATE).append(" <= ?");
            args.add(filter.toDate);
        }
        if (filter.idSaleMethod > 0) {
            where.append(" AND ").append(COLUMN_ID_SALE_METHOD).append(" = ?");
            args.add(String.valueOf(filter.idSaleMethod));
        }
        // levelCondition is an SQL fragment appended as it is, an operator with its value such as
        // "< 3", and not a bound argument.
        if (filter.levelCondition != null && !filter.levelCondition.isEmpty())
            where.append(" AND ").append(COLUMN_LEVEL).append(" ").append(filter.levelCondition);
        if (filter.idClient > 0) {
            where.append(" AND ").append(COLUMN_ID_CLOUD_CLIENT).append(" = ?");
            args.add(String.valueOf(filter.idClient));
        }
        if (filter.idOperator > 0) {
            where.append(" AND ").append(COLUMN_ID_LOG).append(" = ?");
            args.add(String.valueOf(filter.idOperator));
        }
        if (filter.idService > 0) {
            where.append(" AND ").append(COLUMN_ID_SERVICE).append(" = ?");
            args.add(String.valueOf(filter.idService));
        }
        if (filter.reference != null && !filter.reference.isEmpty()) {
            where.append(" AND (").append(COLUMN_R_TICKET).append(" LIKE ? OR ").append(COLUMN_R_INVOICE).append(" LIKE ?)");
            // A reference is matched as a substring of either column, so "41" finds "1-41" and
            // also "1-410".
            args.add("%" + filter.reference + "%");
            args.add("%" + filter.reference + "%");
        }
        // Type 1 keeps tickets whose invoice reference is NULL or empty, and type 2 those with a
        // non-empty one. Any other value adds no condition.
        if (filter.typeDocument == 1)
            where.append(" AND (").append(COLUMN_R_INVOICE).append(" IS NULL OR ").append(COLUMN_R_INVOICE).append(" = '')");
        else if (filter.typeDocument == 2)
            where.append(" AND ").append(COLUMN_R_INVOICE).append(" IS NOT NULL AND ").append(COLUMN_R_INVOICE).append(" != ''");

        String limit = null;
        // A limit of {20, 10} becomes "20, 10", which skips 20 rows and reads 10. A null limit, a
        // single element, or a count of 0 or less reads every row.
        if (filter.limit != null && filter.limit.length > 1 && filter.limit[1] > 0)
            limit = filter.limit[0] + ", " + filter.limit[1];

        List<NoteTicket> tickets = new ArrayList<>();
        Map<Long, SaleMethod> saleMethods = new HashMap<>();
        Map<Long, UserLog> logs = new HashMap<>();
        Map<Long, Service> services = new HashMap<>();
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, where.toString(), args.toArray(new String[0]), null, null,
                COLUMN_ID + (filter.order == 1 ? " ASC" : " DESC"), limit);
        if (cursor.moveToFirst()) {
            do {
                try {
                    // A row that throws while being built is logged and left out; the other
                    // tickets are still returned.
                    tickets.add(generate(cursor, filter.withDetails, saleMethods, logs, services));
                } catch (Exception e) {
                    Debug.e(TAG, "Exception " + e.getMessage());
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tickets;
    }

    /**
     * Builds the ticket of the cursor's current row, with its lines and payments when
     * withDetails. Sale methods, operators and services are cached in the maps, so tickets
     * sharing them cost one lookup each.
     */
    private NoteTicket generate(Cursor c, boolean withDetails, Map<Long, SaleMethod> saleMethods, Map<Long, UserLog> logs, Map<Long, Service> services) {
        long id = c.getLong(0);
        long idNote = c.getLong(1);

        long idSaleMethod = c.getLong(8);
        SaleMethod saleMethod = saleMethods.get(idSaleMethod);
        // The sale method cache tests for null rather than for the key. That is enough because the
        // value stored is never null.
        if (saleMethod == null) {
            saleMethod = activity.saleMethodHelper.get(idSaleMethod);
            // A sale method gone from the catalog is rebuilt from the stored name.
            if (saleMethod == null)
                saleMethod = new SaleMethod(idSaleMethod, c.getString(9));
            saleMethods.put(idSaleMethod, saleMethod);
        }

        long idLog = c.getLong(21);
        UserLog log;
        // containsKey lets a missing operator, returned as null, be cached as well, so it is not
        // looked up again for later rows.
        if (logs.containsKey(idLog)) {
            log = logs.get(idLog);
        } else {
            log = activity.logHelper.get(idLog);
            logs.put(idLog, log);
        }

        long idService = c.getLong(6);
        Service service;
        if (services.containsKey(idService)) {
            service = services.get(idService);
        } else {
            service = activity.serviceHelper.get(idService);
            services.put(idService, service);
        }

        JsonArray invoicingTerms = new JsonArray();
        try {
            // A NULL or unparsable JSON column leaves an empty JsonArray, so the ticket always has
            // invoicing terms.
            if (!c.isNull(36))
                invoicingTerms = new Gson().fromJson(c.getString(36), JsonArray.class);
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }

        // Without details, the ticket gets an empty line list and an empty PaymentArrayList rather
        // than null.
        ArrayList<OrderDetail> details = withDetails ? activity.noteDetailHelper.get(id, 0, 1f) : new ArrayList<>();
        PaymentArrayList payments = withDetails ? activity.paymentHelper.get(id) : new PaymentArrayList();

        // The constructor receives the row values in its own parameter order, not in the order of
        // COLUMNS. For example, position 15 (CODE_DEVICE) is passed before position 11
        // (TYPE_DOCUMENT).
        NoteTicket note = new NoteTicket(activity.myContext, idNote, id, c.getInt(15), c.getString(11), c.getString(10), c.getString(22),
                saleMethod, c.getString(5), details, c.getString(4), service, c.getInt(3), c.getInt(23), c.getString(24),
                c.getInt(26), c.getString(27), 0, c.getString(28), payments, c.getString(29), c.getString(16), c.getString(17),
                c.getString(18), c.getString(19), c.getString(20), log, invoicingTerms);

        // The columns the constructor does not take are set one by one afterwards. The indexes
        // still follow COLUMNS, from 7 (SERVICE_DATE) to 45 (SIGNATURE).
        note.serviceDate = c.getString(7);
        note.setrServiceNote(c.getInt(25));
        note.nPeople = c.getInt(12);
        note.setnTable(c.getInt(13));
        note.setnParts(c.getInt(14));
        note.orderId = c.getLong(30);
        note.bookingID = c.getLong(31);
        note.setDetailResume(c.getString(32));
        note.setTotalTTC(c.getFloat(33));
        note.setTotalHT(c.getFloat(34));
        note.totalPayments = c.getFloat(35);
        note.setNbPrintN(c.getInt(37));
        note.setNbPrintF(c.getInt(38));
        note.setNbPrintG(c.getInt(39));
        note.setNbPrintT(c.getInt(40));
        note.setNbPrintJ(c.getInt(41));
        note.setCloudId(c.getLong(42));
        note.setReversalInvoiceId(c.getLong(43));
        note.setReverse(c.getInt(44) == 1);
        note.setNoteSignature(c.getString(45));

        // Attributes are read with the ticket's own sale method, so the compulsory flag reflects
        // that sale method.
        note.setInfoNotes(activity.ticketAttributeHelper.get(id, idSaleMethod));
        note.setClient(activity.myContext, activity.clientHelper.getByCloudID(c.getLong(2)), false);

        // VAT entries come first, then the additional taxes: the same two lists that insertDB()
        // split them into.
        ArrayList<NoteTaxe> taxes = activity.noteTvaHelper.get(id);
        taxes.addAll(activity.additionalTaxHelper.get(id));
        note.setTaxes(taxes);

        note.setListPayer(activity.payerHelper.getByTicket(id));
        for (Payer payer : note.getListPayer())
            note.getPayments().getRestTotalToPay(payer);

        note.setNoteClientInformation(activity.noteClientHelper.get(id));

        // The PMS booking is loaded only for a ticket whose note id is above 0, and only when the
        // merchant account has the PMS option.
        if (idNote > 0 && MerchantAccount.Companion.getInstance().hasPmsOption())
            note.setPmsBooking(activity.waitingNotePmsBookingsHelper.getHotelInvoice(idNote));

        return note;
    }

    // ---------------------------------------------------------------------------------------
    // Updates
    // ---------------------------------------------------------------------------------------

    private void update(long idTicket, ContentValues values) {
        // An id with no row updates nothing and reports no error; the number of rows changed is
        // not returned.
        myDataBase.update(TABLE, values, COLUMN_ID + " = ?", new String[]{String.valueOf(idTicket)});
    }

    public void updateLevel(long idTicket, int level) {
        ContentValues values = new ContentValues();
        // Only LEVEL changes; the rest of the row stays as it was written at closing.
        values.put(COLUMN_LEVEL, level);
        update(idTicket, values);
    }

    public void updateCloudId(long idTicket, long cloudId) {
        ContentValues values = new ContentValues();
        // Replaces whatever CLOUD_ID the note carried when the ticket was written.
        values.put(COLUMN_CLOUD_ID, cloudId);
        update(idTicket, values);
    }

    /**
     * Stores the ticket's client (-99 without client).
     */
    public void updateClient(NoteTicket ticket) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID_CLOUD_CLIENT, ticket.getClient() != null ? ticket.getClient().getId() : -99);
        update(ticket.getIdTicket(), values);
    }

    public void updateNbPrintF(NoteTicket ticket) {
        ContentValues values = new ContentValues();
        // Each print-counter update stores the value already held by the ticket object, so the
        // count must be changed on the ticket first.
        values.put(COLUMN_NB_PRINT_F, ticket.getNbPrintF());
        update(ticket.getIdTicket(), values);
    }

    public void updateNbPrintG(NoteTicket ticket) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NB_PRINT_G, ticket.getNbPrintG());
        update(ticket.getIdTicket(), values);
    }

    public void updateNbPrintT(NoteTicket ticket) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NB_PRINT_T, ticket.getNbPrintT());
        update(ticket.getIdTicket(), values);
    }

    public void updateNbPrintJ(NoteTicket ticket) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NB_PRINT_J, ticket.getNbPrintJ());
        update(ticket.getIdTicket(), values);
    }
}
