/*
 * Robolectric tests of the database helpers as the screens use them, each on a new database seeded
 * by setUp. The seed holds an account, a French point of sale, VAT rates of 10% and 20%, two tax
 * groupings, two sale methods, two rubrics, three products imported through the sync path, a
 * logged operator and a service. Open notes are saved and reread through sharedNoteHelper, and
 * noteHelper closes them into numbered tickets with their taxes and payments.
 * Synchronization.postSyncProduct is called again to replace the catalogue. The JSON builders at
 * the end produce the objects the imports read, with each product priced for both sale methods.
 */
package com.evvador.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;

import com.evvador.database.shared_notes.SharedNoteHelper;
import com.evvador.database.shared_notes.SharedNotePaymentHelper;
import com.evvador.datas.GetTicketsFilter;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.Orderable;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.Service;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.Payer;
import com.evvador.datas.taxes.NoteTaxe;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The data layer as the screens use it: an open note saved and read back, closed into a ticket
 * with its taxes, the catalogue replaced by a sync import.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * These ids match the ids written into the fixture JSON: sale methods 3 and 4, tax groupings 5
     * and 6, products 100 to 102.
     */
    private static final long SALE_METHOD = 3, TAKE_AWAY = 4;
    private static final long FOOD_10 = 5, DRINKS_20 = 6;
    private static final long BURGER = 100, CHEESE = 101, SODA = 102;

    /**
     * Set afresh by setUp for each test.
     */
    private Context context;
    private _MainDatabaseHelper db;
    private Service service;
    private SaleMethod saleMethod;
    private UserLog operator;

    @Before
    public void setUp() throws Exception {
        // Every test runs in a new application, so the database singleton of the previous one goes.
        _MainDatabaseHelper.mInstance = null;
        // Clearing mInstance above makes getDatabase build a new helper for this test's
        // application.
        context = RuntimeEnvironment.getApplication();
        db = MyApplication.getInstance().getDatabase();

        // The account row is inserted in the JSON shape the helper reads, currency included.
        db.accountHelper.insert(new JSONObject("{object: {is_internal: false, is_trial: false, people_attribute: 0,"
                + " table_attribute: 0, id_shipping_tax_grouping: 0, id_delivery_tax_grouping: 0, id_activity: 1,"
                + " activate: 1, expiration: '', mail: 'shop@example.com', resaler: {id: 1},"
                + " licence: {level: 'PREMIUM', name: 'Premium'}, android_app: {version_code: 1, version_path: '',"
                + " version_path_no_ps: '', version_path_sunmi: ''},"
                + " currency: {id: 1, symbol: '€', code: 'EUR', decimal: 2},"
                + " id_agency: null, id_stripe_subscription: null, prepare_template: null, options: null}}"));
        // Point of sale 1 in France; default_price_type 0 keeps prices tax included, unlike type 1
        // tested further down.
        Synchronization.setAssociedPointOfSale(context, new JSONObject(
                "{id: 1, name: 'Bistro', device: {name: 'Till 1'}, country: {code: 'FR', default_price_type: 0}}"));

        // Rate 1 is 10% and rate 2 is 20%.
        db.tvaRateHelper.insert(new JSONArray("[{id: 1, name: 'VAT 10', percent: '10'}, {id: 2, name: 'VAT 20', percent: '20'}]"));
        // Grouping 5 applies rate 1 and grouping 6 applies rate 2.
        db.tvaCodeHelper.insert(new JSONArray("[" + taxGrouping(FOOD_10, 1) + ", " + taxGrouping(DRINKS_20, 2) + "]"));
        db.saleMethodHelper.insert(new JSONArray("[{id: 3, name: 'Eat in'}, {id: 4, name: 'Take away'}]"));
        // Food is rubric 1 and Drinks rubric 2, neither with a grouping per sale method.
        db.rubricHelper.insert(new JSONArray("[" + rubric(1, "Food", FOOD_10, "[]") + ", " + rubric(2, "Drinks", DRINKS_20, "[]") + "]"));
        // "1" is the sync date, saved as the last products sync.
        importProducts("1", product(BURGER, "Burger", 1, "12.00"), product(CHEESE, "Cheese", 1, "1.50"), product(SODA, "Soda", 2, "3.00"));

        // Operator 7 is written straight into the logs table and then read back as the logged
        // operator.
        db.myDataBase.execSQL("INSERT INTO logs (ID, FIRSTNAME, LASTNAME, ID_PROFILE) VALUES (7, 'Ana', 'Lee', 0)");
        operator = db.logHelper.get(7);
        MyApplication.getInstance().getUserLogManager().setLoggedOperator(context, operator);
        // insert returns the new service's id, which is read back to get the stored row.
        service = db.serviceHelper.get(db.serviceHelper.insert(new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0)));
        saleMethod = db.saleMethodHelper.get(SALE_METHOD);
    }

    // ------------------------------------------------------------------ open notes

    @Test
    public void openNoteIsSavedWithItsLinesPaymentsAndPayersAndReadBack() {
        NoteTicket note = NoteTicket.newInstance(context, service, saleMethod, false);
        OrderDetail burger = line(BURGER, 2);
        burger.setComment("no onions");
        // Cheese is added as an attribute of the burger line.
        burger.addAttribute(line(CHEESE, 1));
        note.addDetail(burger);
        note.setnParts(2);
        // Two payers of 12.75 each, half the 25.50 total.
        note.setListPayer(new ArrayList<>(Arrays.asList(new Payer(0, 1, "Ana", 1, 12.75f), new Payer(0, 2, "Bob", 1, 12.75f))));
        Movement cash = payment(MovementConstant.CASH, 12.75f);
        cash.setnPayer(1);
        // The cash payment belongs to payer 1.
        note.getPayments().add(note.getIdentification(), 0, cash);

        long id = db.sharedNoteHelper.insert(context, note);
        NoteTicket read = db.sharedNoteHelper.get(id);

        assertTrue(id > 0);
        assertEquals(note.getrNote(), read.getrNote());
        assertEquals(NoteTicket.ONGOING, read.getLevel());
        assertEquals(1, read.getDetails().size());
        OrderDetail line = read.getDetails().get(0);
        assertEquals("Burger", line.getOrderable().getName());
        assertEquals(2, line.getQuantity());
        assertEquals("no onions", line.getComment());
        assertEquals(FOOD_10, line.getOrderable().getTvaCode().getId());
        assertEquals("Cheese", line.getAttributes().get(0).getOrderable().getName());
        // 2 × 12.00 for the burgers plus 1.50 for the cheese gives 25.50.
        assertEquals(25.50f, read.getDynamicTotalTTC(), 0.001f);

        assertEquals(1, read.getPayments().size());
        assertEquals(MovementConstant.CASH, read.getPayments().get(0).getPaymentMean().getId());
        assertEquals(12.75f, read.getPayments().get(0).getSum(), 0.001f);
        assertEquals(2, read.getListPayer().size());
        assertEquals("Ana", read.getListPayer().get(0).getName());
        // Only payer 1 has a payment, so only he counts as having paid.
        assertTrue("payer 1 paid his share", read.getListPayer().get(0).hasPayed());
        assertFalse(read.getListPayer().get(1).hasPayed());

        // The open notes of the operator, which must hold exactly this one.
        List<NoteTicket> open = db.sharedNoteHelper.get(0, 0, false, operator.getId());
        assertEquals(1, open.size());
        assertEquals(id, open.get(0).getIdNote());
    }

    @Test
    public void savingANoteAgainRewritesItsLinesPaymentsAndPayers() {
        NoteTicket note = NoteTicket.newInstance(context, service, saleMethod, false);
        note.addDetail(line(BURGER, 1));
        note.addDetail(line(SODA, 1));
        note.setnParts(2);
        // Burger 12 + soda 3 = 15, split into two payers of 7.50.
        note.setListPayer(new ArrayList<>(Arrays.asList(new Payer(0, 1, "Ana", 1, 7.5f), new Payer(0, 2, "Bob", 1, 7.5f))));
        note.getPayments().add(note.getIdentification(), 0, payment(MovementConstant.CASH, 5f));
        // Keeping the id makes the next insert rewrite this note instead of adding one.
        note.setIdNote(db.sharedNoteHelper.insert(context, note));

        note.getDetails().remove(1);
        note.getDetails().get(0).setQuantity(3);
        note.setnParts(0);
        note.getPayments().clear();
        note.getPayments().add(note.getIdentification(), 0, payment(MovementConstant.CARD, 36f));
        // The second save returns the same id.
        long id = db.sharedNoteHelper.insert(context, note);
        NoteTicket read = db.sharedNoteHelper.get(id);

        assertEquals(note.getIdNote(), id);
        assertEquals(1, read.getDetails().size());
        assertEquals(3, read.getDetails().get(0).getQuantity());
        assertEquals(1, read.getPayments().size());
        assertEquals(MovementConstant.CARD, read.getPayments().get(0).getPaymentMean().getId());
        // With nParts at 0 no payers are read back, though the note's payer list was not cleared.
        assertTrue(read.getListPayer().isEmpty());
        // Still a single open note.
        assertEquals(1, db.sharedNoteHelper.get(0, 0, false, operator.getId()).size());
    }

    @Test
    public void aNoteThatCannotBeStoredLeavesNothingBehind() {
        NoteTicket note = NoteTicket.newInstance(context, service, saleMethod, false);
        note.addDetail(line(BURGER, 1));
        // a line without tax grouping cannot be written
        note.addDetail(new OrderDetail(new Orderable(-1, "Misc", "Misc"), 1));
        note.getPayments().add(note.getIdentification(), 0, payment(MovementConstant.CASH, 12f));

        // A failed save returns 0 and no note is listed.
        assertEquals(0, db.sharedNoteHelper.insert(context, note));
        assertTrue(db.sharedNoteHelper.get(0, 0, false, operator.getId()).isEmpty());
        // The burger line was written before the failing one, yet the details table is empty
        // afterwards.
        assertEquals("the line written before the failure is undone", 0,
                DatabaseUtils.queryNumEntries(db.myDataBase, SharedNoteHelper.DETAILS_TABLE));
    }

    @Test
    public void aTillWithoutOperatorsSavesItsNotes() {
        // No operator rows remain and none is logged in.
        db.myDataBase.delete("logs", null, null);
        MyApplication.getInstance().getUserLogManager().setLoggedOperator(context, null);
        NoteTicket note = NoteTicket.newInstance(context, service, saleMethod, false);
        note.addDetail(line(BURGER, 1));

        long id = db.sharedNoteHelper.insert(context, note);

        // The note is still saved and its line read back.
        assertTrue(id > 0);
        assertEquals("Burger", db.sharedNoteHelper.get(id).getDetails().get(0).getOrderable().getName());
    }

    /** A till updated over an older database, whose note payments table lacks the later columns, still keeps payments. */
    @Test
    public void aNotePaymentsTableFromAnOlderVersionGetsTheLaterColumnsAtStart() {
        // the layout an older version left: UUID already added, the columns added after it not yet
        for (String later : new String[]{"TIPS", "ID_PAYER", "ID_CASH_FUND", "ID_ORDER", "ID_CLIENT"})
            db.myDataBase.execSQL("ALTER TABLE " + SharedNotePaymentHelper.TABLE + " DROP COLUMN " + later);
        // Reopening the database runs its start-up, which must add the dropped columns back.
        _MainDatabaseHelper.mInstance = null;
        db = MyApplication.getInstance().getDatabase();

        NoteTicket note = NoteTicket.newInstance(context, service, saleMethod, false);
        note.addDetail(line(BURGER, 1));
        Movement cash = payment(MovementConstant.CASH, 12f);
        // Tips of 2 need the TIPS column that was dropped.
        cash.setTips(2f);
        note.getPayments().add(note.getIdentification(), 0, cash);
        long id = db.sharedNoteHelper.insert(context, note);

        assertTrue("the note and its payment are stored", id > 0);
        assertEquals(1, db.sharedNoteHelper.get(id).getPayments().size());
        // Reading the tips back shows the column exists again.
        assertEquals(2f, db.sharedNoteHelper.get(id).getPayments().get(0).getTips(), 0.001f);
    }

    // ------------------------------------------------------------------ tickets

    @Test
    public void closingANoteWritesTheTicketWithItsLinesTaxesAndPayments() {
        NoteTicket note = NoteTicket.newInstance(context, service, saleMethod, false);
        note.addDetail(line(BURGER, 1));
        note.addDetail(line(SODA, 1));
        // The note is first stored open, which gives it the id later linked to the ticket.
        note.setIdNote(db.sharedNoteHelper.insert(context, note));
        note.getPayments().add(note.getIdentification(), 0, payment(MovementConstant.CASH, 15f));
        note.setLevel(NoteTicket.CLOSED);

        // The closed state is saved on the open note before the ticket is written.
        db.sharedNoteHelper.insert(context, note);
        long idTicket = db.noteHelper.insert(context, note);
        NoteTicket ticket = db.noteHelper.get(idTicket);

        assertTrue(idTicket > 0);
        // The reference is the device prefix, 1, then the ticket number on that prefix, 1.
        assertEquals("1-1", ticket.getTicketReference());
        assertEquals(15f, ticket.getTotalTTC(), 0.001f);
        // 12 / 1.10 = 10.91 plus 3 / 1.20 = 2.50 gives 13.41 before tax.
        assertEquals(13.41f, ticket.getTotalHT(), 0.001f);
        assertEquals(2, ticket.getDetails().size());
        assertEquals(1, ticket.getDetails().get(0).getTaxes().size());
        assertEquals(12f, ticket.getDetails().get(0).getTotalTTC(), 0.001f);

        assertEquals(2, ticket.getTaxes().size());
        NoteTaxe vat10 = taxOfRate(ticket, 10f), vat20 = taxOfRate(ticket, 20f);
        assertEquals(12f, vat10.getTotalTTC(), 0.001f);
        assertEquals(10.91f, vat10.getTotalHT(), 0.001f);
        // 12.00 − 10.91 = 1.09; for the soda, 3.00 − 2.50 = 0.50.
        assertEquals(1.09f, vat10.getTotalTVA(), 0.001f);
        assertEquals(3f, vat20.getTotalTTC(), 0.001f);
        assertEquals(0.50f, vat20.getTotalTVA(), 0.001f);

        assertEquals(1, ticket.getPayments().size());
        assertEquals(15f, ticket.getPayments().get(0).getSum(), 0.001f);
        // The payment takes the ticket reference as its document.
        assertEquals("1-1", ticket.getPayments().get(0).getDocument());

        // the open note now belongs to the ticket and leaves the list of open notes
        assertEquals(note.getIdNote(), db.sharedNoteHelper.getByIdTicket(idTicket));
        // The closed note no longer appears among the open notes.
        assertTrue(db.sharedNoteHelper.get(0, 0, false, operator.getId()).isEmpty());
    }

    @Test
    public void pricesIncludeTaxesUnlessTheCountrySaysOtherwise() throws Exception {
        NoteTicket note = NoteTicket.newInstance(context, service, saleMethod, false);
        note.addDetail(line(BURGER, 1));

        // Price type 1 adds tax to the price: 12 × 1.10 = 13.20.
        Synchronization.setAssociedPointOfSale(context, new JSONObject("{id: 1, name: 'Diner', country: {code: 'US', default_price_type: 1}}"));
        assertEquals(13.20f, note.getDynamicTotalTTC(), 0.001f);

        Synchronization.setAssociedPointOfSale(context, new JSONObject("{id: 1, name: 'Bistro', country: {code: 'FR'}}"));
        // Without default_price_type the price includes tax, and the subtotal is 12 / 1.10 =
        // 10.91.
        assertEquals(12f, note.getDynamicTotalTTC(), 0.001f);
        assertEquals(10.91f, note.getSubTotal(), 0.001f);
    }

    @Test
    public void ticketsFollowTheDeviceNumberingAndANoteIsClosedOnlyOnce() {
        NoteTicket first = closableNote(BURGER);
        long idFirst = db.noteHelper.insert(context, first);
        // Inserting the same closed note again returns the first ticket's id and writes no second
        // ticket.
        assertEquals(idFirst, db.noteHelper.insert(context, first));

        // Prefix 2 stands for another device, whose numbering starts again at 1.
        LocalPreferenceManager.getInstance(context).putInt(LocalPreferenceConstant.prefix, 2);
        long idOtherDevice = db.noteHelper.insert(context, closableNote(SODA));
        LocalPreferenceManager.getInstance(context).putInt(LocalPreferenceConstant.prefix, 1);
        // Back on prefix 1 the count goes on at 2.
        long idSecond = db.noteHelper.insert(context, closableNote(SODA));

        assertEquals("1-1", db.noteHelper.get(idFirst).getTicketReference());
        assertEquals("2-1", db.noteHelper.get(idOtherDevice).getTicketReference());
        assertEquals("1-2", db.noteHelper.get(idSecond).getTicketReference());
        // A filter of zeros and nulls returns all three tickets.
        assertEquals(3, db.noteHelper.getAll(new GetTicketsFilter(null, null, 0, null, 0, false, 0, 0, 0, null, null, 0)).size());
    }

    // ------------------------------------------------------------------ sync import

    @Test
    public void syncImportReplacesProductsAndRubrics() throws Exception {
        // Importing rubrics with only Meals replaces both earlier rubrics.
        db.rubricHelper.insert(new JSONArray("[" + rubric(1, "Meals", FOOD_10, "[]") + "]"));
        // The second import, dated "2", leaves soda out and raises the burger to 13.00.
        importProducts("2", product(BURGER, "Big burger", 1, "13.00"), product(CHEESE, "Cheese", 1, "1.50"));

        assertEquals("2", LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.lastSynchronizationProducts, ""));
        // Soda disappears both as a product and as an orderable.
        assertNull("a product left out of the import is removed", db.productHelper.get(SODA, false));
        assertNull(db.productHelper.getOrderable(SALE_METHOD, SODA));
        assertEquals(13f, db.productHelper.getOrderable(SALE_METHOD, BURGER).getBasePrice(), 0.001f);
        assertEquals("Big burger", db.productHelper.get(BURGER, true).getName());
        // Two prices remain, one for each sale method, and the old ones are gone.
        assertEquals("the old prices are replaced", 2, db.productHelper.get(BURGER, true).getPrices().size());
        assertEquals(1, db.rubricHelper.getAll(0).size());
        assertEquals("Meals", db.rubricHelper.get(1).getName());
        assertNull(db.rubricHelper.get(2));
    }

    @Test
    public void aLineTakesThePriceTaxThenTheRubricTaxOfItsSaleMethodThenTheRubricTax() throws Exception {
        // Food keeps grouping 5 by default but takes grouping 6 for Take away.
        db.rubricHelper.insert(new JSONArray("[" + rubric(1, "Food", FOOD_10, "[{id_sale_method: " + TAKE_AWAY + ", id_tax_grouping: " + DRINKS_20 + "}]") + "]"));
        JSONObject soda = product(SODA, "Soda", 1, "3.00");
        // Soda's Eat in price carries grouping 6, and soda is moved into Food.
        soda.getJSONArray("prices").getJSONObject(0).put("id_tax_grouping", DRINKS_20);
        importProducts("2", product(BURGER, "Burger", 1, "12.00"), soda);

        // Burger on Eat in has no price grouping and none for the sale method, so it takes the
        // rubric's grouping 5.
        assertEquals(FOOD_10, db.productHelper.getOrderable(SALE_METHOD, BURGER).getTvaCode().getId());
        // Burger on Take away takes the rubric's grouping 6 for that sale method.
        assertEquals(DRINKS_20, db.productHelper.getOrderable(TAKE_AWAY, BURGER).getTvaCode().getId());
        // Soda's own price grouping wins over the rubric's grouping 5.
        assertEquals(DRINKS_20, db.productHelper.getOrderable(SALE_METHOD, SODA).getTvaCode().getId());
        // Grouping 6 applies rate 2, which is 20%.
        assertEquals(20f, db.productHelper.getOrderable(SALE_METHOD, SODA).getTvaCode().getTva1().getPercent(), 0f);
    }

    // ------------------------------------------------------------------ helpers

    private OrderDetail line(long product, int quantity) {
        // The orderable carries the product's Eat in price and tax grouping.
        return new OrderDetail(db.productHelper.getOrderable(SALE_METHOD, product), quantity);
    }

    private Movement payment(long paymentMean, float amount) {
        // A payment of the given mean and amount by the logged operator, dated with the service's
        // date.
        return new Movement(1, 1, MovementConstant.getStaticPaymentMean(context, paymentMean), amount,
                Tools.now(), service.getDate(), "", operator.getId(), null);
    }

    private NoteTicket closableNote(long product) {
        NoteTicket note = NoteTicket.newInstance(context, service, saleMethod, false);
        note.addDetail(line(product, 1));
        // A closed note can go straight to noteHelper.insert without being saved open first.
        note.setLevel(NoteTicket.CLOSED);
        return note;
    }

    private static NoteTaxe taxOfRate(NoteTicket ticket, float rate) {
        // Exact float comparison, as the rates parse to exactly 10 and 20.
        for (NoteTaxe taxe : ticket.getTaxes())
            if (taxe.getTvaRate().getPercent() == rate) return taxe;
        throw new AssertionError("no tax at " + rate);
    }

    private void importProducts(String date, JSONObject... products) throws Exception {
        // The reply is shaped as postSyncProduct reads it: the date, then the list of products.
        JSONObject reply = new JSONObject().put("date", date).put("list", new JSONArray(Arrays.asList(products)));
        Synchronization.postSyncProduct(context, reply, new Handler(Looper.getMainLooper()));
    }

    private static String taxGrouping(long id, long tax) {
        // The split puts 100% on the first tax and 0% on the second.
        return "{id: " + id + ", name: 'TG" + id + "', id_tax_1: " + tax + ", id_tax_2: " + tax
                + ", id_tax_additional: 0, percent_tax_1: '100', percent_tax_2: '0', archive: 0}";
    }

    private static String rubric(long id, String name, long taxGrouping, String saleMethodTaxGroupings) {
        // The rubric embeds its tax grouping object, with a list of groupings per sale method.
        return "{id: " + id + ", name: '" + name + "', order_name: '" + name + "', tax_grouping: " + taxGrouping(taxGrouping, 1)
                + ", archive: 0, color: '#FF0000', decimals: 0, id_kitchen_level: 0, excluded: 0, id_parent: 0,"
                + " tax_groupings: " + saleMethodTaxGroupings + "}";
    }

    private static JSONObject product(long id, String name, long rubric, String price) throws Exception {
        // Each product has one price for sale method 3 and one for 4, at the same amount and with
        // no tax grouping of its own.
        return new JSONObject("{id: " + id + ", name: '" + name + "', short_name: '" + name + "', order_name: '" + name + "',"
                + " rubric: {id: " + rubric + "}, archive: 0, free_price: 0, prestation_quantity: 0, prestation_display: 0,"
                + " minimum_stock: 0, external_id: '', product_type: 0, optional_selection: 0, blocked: 0, account_id: 0,"
                + " id_kitchen_level: 0, kitchen_suffix: '', expiration: 0, points: null, fidelity_points: null, categories: [],"
                + " prices: [{price: '" + price + "', id_sale_method: 3, id_price_period: null, id_tax_grouping: null, for_sale: 1},"
                + " {price: '" + price + "', id_sale_method: 4, id_price_period: null, id_tax_grouping: null, for_sale: 1}]}");
    }
}
