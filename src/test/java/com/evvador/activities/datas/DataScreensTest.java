/*
 * Robolectric tests that drive the till's data screens through their views and dialogs, then check
 * that each change reaches both the back-office store and the local database. These screens are
 * the product list and editor, rubrics, clients and their addresses, client attributes, credit
 * settlement and settings. `app` and `backOffice` come from BackOfficeTill, and Till helpers open
 * activities, tap what shows a text, run pending work, wait on conditions and pick up the activity
 * a screen started. Every read of the back-office store holds the store's monitor. The assertions
 * rely on a fixture of five products, one client and one client attribute.
 */
package com.evvador.activities.datas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evvador.R;
import com.evvador.activities.CreditPaymentActivity;
import com.evvador.activities.SettingsActivity;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.adapter.ProductRecyclerAdapter;
import com.evvador.datas.Price;
import com.evvador.datas.Product;
import com.evvador.datas.Service;
import com.evvador.datas.clients.Client;
import com.evvador.fragments.EditClientCreditFragment;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.testing.BackOfficeTill;
import com.evvador.testing.Till;
import com.evvador.tools.Tools;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backoffice.Json;

/**
 * The data screens on a till synchronized with the back-office stand-in (its rubrics
 * Hot drinks / Food / Soft drinks, sale methods Eat in / Take away, client Jane Doe): products,
 * rubrics, clients picked for a note, and the settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class DataScreensTest extends BackOfficeTill {

    @Test
    public void aProductWithAPriceAndARubricIsCreatedAndFoundBySearch() throws Exception {
        // Till.open builds and shows the activity so its views can be clicked straight away.
        ItemProductActivity list = Till.open(ItemProductActivity.class, new Intent(app, ItemProductActivity.class));
        // The add button first asks, in a list dialog, which kind of product to create.
        list.findViewById(R.id.btnItemAdd).performClick();
        Till.idle();
        ListView kinds = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Index 0 is the plain product kind; clicking it starts the editor, which Till.next picks
        // up.
        assertEquals(list.getString(R.string.product_without_options), kinds.getItemAtPosition(0));
        kinds.performItemClick(null, 0, 0);
        EditProductActivity editor = Till.next(EditProductActivity.class);

        ((EditText) editor.findViewById(R.id.editText2)).setText("Baker's tart");
        // Picks the rubric by the start of its label; the loop has no break, so the last matching
        // entry would win.
        Spinner rubrics = editor.findViewById(R.id.spinner1);
        for (int i = 0; i < rubrics.getCount(); i++) {
            if (rubrics.getItemAtPosition(i).toString().startsWith("Food"))
                rubrics.setSelection(i);
        }
        // Runs pending work so the spinner's selection callback has taken effect before the tab
        // change.
        Till.idle();
        // the Eat in price, on the price tab: its row's field opens a prompt
        ((TabLayout) editor.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Till.idle();
        // Row 0 of the price list is taken as the Eat in price, which the later lookup of sale
        // method 1 checks.
        RecyclerView prices = editor.findViewById(R.id.listViewSaleMethods);
        prices.getChildAt(0).findViewById(R.id.editText1).performClick();
        // The prompt that the click opened is the most recent dialog.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editText1)).setText("3.5");
        prompt.findViewById(R.id.positive).performClick();
        // Validation sends the product to the back office, so the editor only finishes after that
        // reply.
        editor.findViewById(R.id.btnItemValid).performClick();
        Till.waitFor(editor::isFinishing);
        assertTrue("the editor closes once the back office saved the product", editor.isFinishing());
        // Robolectric does not route results between activities, so the editor's result is handed
        // to the list by hand, as on a real return.
        shadowOf(list).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        // the back office holds it
        Map<String, Object> stored = null;
        synchronized (backOffice.getStore()) {
            // The back office assigns the id, so the new product is found by its name.
            for (Map<String, Object> product : backOffice.getStore().all("products"))
                if ("Baker's tart".equals(product.get("name")))
                    stored = product;
        }
        assertNotNull("the back office holds the product", stored);

        // the local table too, with its rubric and its Eat in price
        long id = ((Number) stored.get("id")).longValue();
        // The back-office id is also the local id, so the local row is read with it.
        Product product = app.getDatabase().productHelper.get(id, true);
        // The short name is the name in capitals: "Baker's tart" becomes "BAKER'S TART".
        assertEquals("BAKER'S TART", product.getShortName());
        // Rubric 2 is the fixture's Food rubric chosen above.
        assertEquals(2, product.getRubric());
        Price eatIn = null;
        for (Price price : product.getPrices())
            if (price.getSaleMethod() == 1)
                eatIn = price;
        assertNotNull("an Eat in price", eatIn);
        // Float prices are compared within 0.001.
        assertEquals(3.5f, eatIn.getPrice(), 0.001f);

        // the list's search finds it by its name, apostrophe included
        MaterialToolbar toolbar = list.findViewById(R.id.toolbar);
        // The search view is expanded before a query is set; passing true submits the query.
        toolbar.getMenu().findItem(R.id.menu_search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("Baker's", true);
        Till.idle();
        List<Product> found = ((ProductRecyclerAdapter) ((RecyclerView) list.findViewById(R.id.listViewProducts)).getAdapter()).getmItems();
        // Exactly one hit shows that the apostrophe in "Baker's" did not break the search.
        assertEquals(1, found.size());
        assertEquals(id, found.get(0).getId());
    }

    @Test
    public void aProductOpenedFromTheListIsRenamed() throws Exception {
        ItemProductActivity list = Till.open(ItemProductActivity.class, new Intent(app, ItemProductActivity.class));
        // Till.tap clicks the list row that shows "Tea", which opens that product in the editor.
        Till.tap(list.findViewById(R.id.listViewProducts), "Tea");
        EditProductActivity editor = Till.next(EditProductActivity.class);

        ((EditText) editor.findViewById(R.id.editText2)).setText("Green tea");
        editor.findViewById(R.id.btnItemValid).performClick();
        Till.waitFor(editor::isFinishing);

        assertTrue(editor.isFinishing());
        synchronized (backOffice.getStore()) {
            // Product 2 is the fixture's Tea, now renamed in the store.
            assertEquals("Green tea", backOffice.getStore().get("products", 2).get("name"));
            // The count stays at the fixture's five, so the save updated the product and did not
            // create a new one.
            assertEquals("no new product", 5, backOffice.getStore().all("products").size());
        }
        assertEquals("Green tea", app.getDatabase().productHelper.get(2, true).getName());
    }

    @Test
    public void aRubricIsRenamedThenArchived() throws Exception {
        ItemRubricActivity screen = Till.open(ItemRubricActivity.class, new Intent(app, ItemRubricActivity.class));
        RecyclerView rows = screen.findViewById(android.R.id.list);
        // Tapping a rubric row opens a one-field rename dialog.
        Till.tap(rows, "Food");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("Bakery");
        dialog.findViewById(R.id.positive).performClick();
        // The rename is saved asynchronously and stored in capitals: "Bakery" becomes "BAKERY".
        Till.waitFor(() -> "BAKERY".equals(app.getDatabase().rubricHelper.get(2).getName()));
        assertEquals("BAKERY", app.getDatabase().rubricHelper.get(2).getName());
        synchronized (backOffice.getStore()) {
            assertEquals("BAKERY", backOffice.getStore().get("rubrics", 2).get("name"));
        }
        // Waits until the list shows the new name, because rowShowing only finds rows that are
        // laid out.
        Till.waitFor(() -> Till.shows(rows, "BAKERY"));

        // archiving a rubric that holds products asks first
        View row = rowShowing(rows, "BAKERY");
        row.findViewById(R.id.buttonIsArchive).performClick();
        Till.idle();
        // Confirms the question asked because the rubric holds products.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // the progress shows until the rubrics' sync that follows has rewritten the table
        Till.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The archived flag is 1 only after the sync has rewritten the local table.
        Till.waitFor(() -> app.getDatabase().rubricHelper.get(2).getArchived() == 1);
        assertEquals(1, app.getDatabase().rubricHelper.get(2).getArchived());
        synchronized (backOffice.getStore()) {
            assertEquals(1L, ((Number) backOffice.getStore().get("rubrics", 2).get("archive")).longValue());
        }
    }

    @Test
    public void aClientCreatedWithAnAddressIsPickedForTheNote() throws Exception {
        TakeNoteActivity note = Till.noteOf(4f);
        // The client button of the note opens the client list.
        note.findViewById(R.id.buttonClient).performClick();
        Till.idle();
        ClientActivity clients = Till.next(ClientActivity.class);
        // Adding a client first asks for the client type in a dialog; tapping "Individual" opens
        // the editor.
        clients.findViewById(R.id.addClient).performClick();
        Till.idle();
        Till.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Individual");
        EditClientActivity editor = Till.next(EditClientActivity.class);

        // general tab
        field(editor, editor.getString(R.string.edit_client_last_name)).setText("Martin");
        field(editor, editor.getString(R.string.edit_client_first_name)).setText("Paul");
        // In the editor the same addClient id is the save button.
        editor.findViewById(R.id.addClient).performClick();
        Till.waitFor(editor::isFinishing);
        // 9866 is the result code with which the client screens return a client; the same code is
        // passed on further down.
        assertEquals(9866, shadowOf(editor).getResultCode());
        // The CLIENT extra carries the back-office id; -1 would mean it is missing.
        long id = shadowOf(editor).getResultIntent().getLongExtra("CLIENT", -1);
        synchronized (backOffice.getStore()) {
            assertEquals("Martin", backOffice.getStore().get("clients", id).get("lastname"));
        }
        // The local copy is looked up by its cloud id, which is the back-office id.
        assertEquals("Paul", app.getDatabase().clientHelper.getByCloudID(id).getFirstName());

        // addresses tab of the saved client, as the list opens it
        EditClientActivity saved = Till.open(EditClientActivity.class, new Intent(app, EditClientActivity.class)
                .putExtra("TYPE", 0).putExtra("TICKET_MODE", true).putExtra("CLIENT", id));
        ((ViewPager) saved.findViewById(R.id.viewpager)).setCurrentItem(1);
        Till.idle();
        // On this tab the add button opens the address dialog.
        saved.findViewById(R.id.addClient).performClick();
        Till.idle();
        Dialog address = ShadowDialog.getLatestDialog();
        ((EditText) address.findViewById(R.id.input_denomination)).setText("Home");
        ((EditText) address.findViewById(R.id.input_address)).setText("3 Rue Neuve");
        ((EditText) address.findViewById(R.id.input_postal_code)).setText("69001");
        ((EditText) address.findViewById(R.id.input_city)).setText("Lyon");
        address.findViewById(R.id.positive).performClick();
        // The dialog closes once the back office has stored the address.
        Till.waitFor(() -> !address.isShowing());
        synchronized (backOffice.getStore()) {
            List<Map<String, Object>> addresses = backOffice.getStore().all("client_addresses");
            assertEquals(1, addresses.size());
            assertEquals("Lyon", addresses.get(0).get("city"));
            // The address is linked to the client created above.
            assertEquals(id, ((Number) addresses.get(0).get("id_client")).longValue());
        }

        // the new client goes back through the list to the note
        shadowOf(clients).receiveResult(editor.getIntent(), 9866, shadowOf(editor).getResultIntent());
        Till.waitFor(clients::isFinishing);
        assertEquals(9866, shadowOf(clients).getResultCode());
        // The list's result reaches the note, which attaches the client to its ticket.
        shadowOf(note).receiveResult(clients.getIntent(), 9866, shadowOf(clients).getResultIntent());
        Till.idle();
        Client client = note.getTicket().getClient();
        assertNotNull("the note has a client", client);
        assertEquals(id, client.getId());
    }

    @Test
    public void aSettingChangedOnTheSettingsScreenIsReadBack() throws Exception {
        SettingsActivity settings = Till.open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // Scrolls so the setting's row is laid out before it is tapped.
        fragment.scrollToPreference(LocalPreferenceConstant.NB_PRINT_TICKET.getReference());
        Till.idle();
        Till.tap(fragment.getListView(), settings.getString(R.string.datascreens_pref_nb_print_ticket));
        // PreferenceFragmentCompat shows its edit dialog as a DialogFragment under this tag.
        Dialog dialog = ((androidx.fragment.app.DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("3");
        ((AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Till.idle();

        // The value is stored as the string "3"; the default "1" would show the save failed.
        assertEquals("3", LocalPreferenceManager.getInstance(app).getString(LocalPreferenceConstant.NB_PRINT_TICKET, "1"));
        // getInteger reads the same stored string back as the number 3.
        assertEquals(3, LocalPreferenceManager.getInstance(app).getInteger(LocalPreferenceConstant.NB_PRINT_TICKET, 1));
        // RESULT_OK is what tells the home screen to rebuild.
        assertEquals("the home screen is told to rebuild", Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void aProductWithoutNameIsNotSent() throws Exception {
        // product_type 0 opens an empty editor for a plain product.
        EditProductActivity editor = Till.open(EditProductActivity.class,
                new Intent(app, EditProductActivity.class).putExtra("product_type", 0));
        editor.findViewById(R.id.btnItemValid).performClick();
        Till.idle();

        // The required-field error is set on the name field and the save is stopped before
        // anything is sent.
        assertEquals(editor.getString(R.string.error_field_required), ((EditText) editor.findViewById(R.id.editText2)).getError().toString());
        assertFalse(editor.isFinishing());
        synchronized (backOffice.getStore()) {
            // Still the fixture's five products.
            assertEquals("nothing sent", 5, backOffice.getStore().all("products").size());
        }
    }

    @Test
    public void aClientWhoseReferenceIsTakenIsRefusedAndTheReferenceCleared() throws Exception {
        // TYPE 0 opens an empty form for an individual.
        EditClientActivity editor = Till.open(EditClientActivity.class, new Intent(app, EditClientActivity.class).putExtra("TYPE", 0));
        field(editor, editor.getString(R.string.edit_client_last_name)).setText("Smith");
        EditText reference = field(editor, editor.getString(R.string.edit_client_reference));
        // "CLI-0001" is already held by the fixture's only client.
        reference.setText("CLI-0001");
        editor.findViewById(R.id.addClient).performClick();
        // Clearing the reference field is how the refusal shows on the form, so the test waits for
        // it.
        Till.waitFor(() -> reference.getText().length() == 0);

        assertEquals("", reference.getText().toString());
        assertFalse(editor.isFinishing());
        // Till.texts gathers the texts shown in the dialog; one of them must be the error title.
        assertTrue(Till.texts(ShadowDialog.getLatestDialog()).contains(editor.getString(R.string.error)));
        synchronized (backOffice.getStore()) {
            // Still only the fixture client in the store.
            assertEquals(1, backOffice.getStore().all("clients").size());
        }
    }

    /**
     * The only empty-name check of the client forms is the client attribute form's: the general
     * client form (EditClientGeneralFragment / EditClientActivity) has none.
     */
    @Test
    public void aClientAttributeWithABlankNameIsRefused() throws Exception {
        ItemClientAttributes screen = Till.open(ItemClientAttributes.class, new Intent(app, ItemClientAttributes.class));
        screen.findViewById(R.id.btnItemAdd).performClick();
        Till.idle();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.editText1)).setText("   ");
        form.findViewById(R.id.positive).performClick();
        Till.idle();

        assertTrue("the form stays open", form.isShowing());
        // The refusal shows the entry error message in a dialog while the form stays up.
        assertTrue(Till.texts(ShadowDialog.getLatestDialog()).contains(screen.getString(R.string.error_entry)));
        synchronized (backOffice.getStore()) {
            // Still only the fixture's one attribute.
            assertEquals("nothing sent", 1, backOffice.getStore().all("client_attributes").size());
        }
    }

    @Test
    public void aClientsUnpaidCreditInvoiceSettledInCashTakesItsAmountIn() throws Exception {
        // Till.enable switches on the setting under this key before the screens read it.
        Till.enable("enable_payment_-30");
        // A service row is inserted locally before the settlement.
        app.getDatabase().serviceHelper.insert(new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0));
        synchronized (backOffice.getStore()) {
            // An unpaid invoice credit of 13.7 for client 1, with paid at 0.
            backOffice.getStore().insert("client_credits", Json.obj("id_client", 1L, "type", "invoices", "id_invoice", 5L,
                    "n_document", "F-0005", "total", 13.7, "paid", 0.0, "date", Tools.now(), "credit_type_text", "Invoice"));
        }
        EditClientActivity editor = Till.open(EditClientActivity.class, new Intent(app, EditClientActivity.class)
                .putExtra("TYPE", 0).putExtra("CLIENT", 1L));
        ((ViewPager) editor.findViewById(R.id.viewpager)).setCurrentItem(2);
        Till.idle();
        // The credit page's view is reached through its fragment, found by type.
        View balance = editor.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EditClientCreditFragment).findFirst().get().getView();
        // Waits for the credit list, which loads from the back office, to show the invoice.
        Till.waitFor(() -> Till.shows(balance, "F-0005"));
        Till.tap(balance, "F-0005");
        // Selecting the invoice proposes cash for the whole unpaid 13.7, shown with two decimals
        // as "13.70".
        assertTrue(Till.shows(balance, app.getString(R.string.cash).toUpperCase() + " / 13.70"));
        // The description button opens the settlement screen for the selected credit.
        balance.findViewById(R.id.descriptionButton).performClick();
        CreditPaymentActivity settle = Till.next(CreditPaymentActivity.class);
        Till.tap(settle.getWindow().getDecorView(), app.getString(R.string.models_pm_cash));
        // Confirms the cash payment in the dialog that follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        Till.waitFor(settle::isFinishing);

        synchronized (backOffice.getStore()) {
            // The settlement carries the full 13.7, and the credit's paid amount rises from 0 to
            // its total.
            assertEquals(13.7, ((Number) backOffice.getStore().all("client_settlements").get(0).get("amount")).doubleValue(), 0.001);
            assertEquals(13.7, ((Number) backOffice.getStore().all("client_credits").get(0).get("paid")).doubleValue(), 0.001);
        }
    }

    @Test
    public void aClientTappedForAnInstantEditOpensTheEditorAndTheListWaitsForIt() throws Exception {
        // instant_edit makes a tap on a client open the editor at once.
        ClientActivity clients = Till.open(ClientActivity.class, new Intent(app, ClientActivity.class).putExtra("instant_edit", true));
        RecyclerView list = clients.findViewById(R.id.listViewClients);
        Till.waitFor(() -> Till.shows(list, "Doe"));
        Till.tap(list, "Doe");

        // The tap must start EditClientActivity.
        assertEquals(EditClientActivity.class.getName(), shadowOf(clients).getNextStartedActivity().getComponent().getClassName());
        // Polls up to 40 × 50 ms = 2 s, running pending work each time, to see whether the list
        // closes by itself.
        for (int i = 0; i < 40 && !clients.isFinishing(); i++) {
            Thread.sleep(50);
            Till.idle();
        }
        // The list must stay open so that the editor's client can come back to it.
        assertFalse("the editor's client comes back to the list", clients.isFinishing());
    }

    @Test
    public void aSearchTypedButNotSubmittedLeavesTheNextPagesOfTheListShown() throws Exception {
        synchronized (backOffice.getStore()) {
            // Adds 120 copies of client 1 with ids 101 to 220: numbers 1 to 60 named "Alpha", 61
            // to 120 named "Beta", each with its own reference.
            for (int i = 1; i <= 120; i++)
                app.getDatabase().clientHelper.insert(new JSONObject(backOffice.getStore().get("clients", 1))
                        .put("id", 100 + i).put("lastname", (i <= 60 ? "Alpha " : "Beta ") + i).put("reference", "REF-" + i));
        }
        ClientActivity clients = Till.open(ClientActivity.class, new Intent(app, ClientActivity.class));
        RecyclerView list = clients.findViewById(R.id.listViewClients);
        SearchView search = (SearchView) ((MaterialToolbar) clients.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        // The list shows its first page of 48 clients.
        Till.waitFor(() -> list.getAdapter().getItemCount() == 48);

        // false only types the query without submitting it.
        search.setQuery("beta", false);
        // Scrolling far past the end triggers the load of the next page.
        list.scrollBy(0, 100_000);
        Till.waitFor(() -> list.getAdapter().getItemCount() > 48);
        // 96 = 2 × 48 rows of the unfiltered list, so the unsubmitted query left paging
        // unfiltered.
        assertEquals("the second page of the whole list", 96, list.getAdapter().getItemCount());
    }

    @Test
    public void theClientSearchFindsANameByPartOfItAccentsAside() throws Exception {
        synchronized (backOffice.getStore()) {
            // A second client, Léa Bernard, with its own reference.
            app.getDatabase().clientHelper.insert(new JSONObject(backOffice.getStore().get("clients", 1))
                    .put("id", 2).put("firstname", "Léa").put("lastname", "Bernard").put("reference", "CLI-0002"));
        }
        ClientActivity clients = Till.open(ClientActivity.class, new Intent(app, ClientActivity.class));
        RecyclerView list = clients.findViewById(R.id.listViewClients);
        SearchView search = (SearchView) ((MaterialToolbar) clients.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        Till.waitFor(() -> Till.shows(list, "Doe") && Till.shows(list, "Bernard"));

        // "bern" matches part of the last name "Bernard".
        search.setQuery("bern", true);
        Till.waitFor(() -> Till.shows(list, "Bernard") && !Till.shows(list, "Doe"));
        assertFalse(Till.shows(list, "Doe"));
        // "doé" still matches "Doe", so accents are ignored in the query too.
        search.setQuery("doé", true);
        Till.waitFor(() -> Till.shows(list, "Doe") && !Till.shows(list, "Bernard"));
        assertFalse(Till.shows(list, "Bernard"));
        // "lea" matches the first name "Léa" without its accent.
        search.setQuery("lea", true);
        Till.waitFor(() -> Till.shows(list, "Bernard") && !Till.shows(list, "Doe"));
        // A row shows the last name followed by the first name.
        assertTrue(Till.shows(list, "Bernard Léa"));
    }

    /** The text field of a form under its hint. */
    private static EditText field(Activity activity, String hint) {
        // Walks the view tree breadth first from the window's root and returns the edit text of
        // the first TextInputLayout with this hint.
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (view instanceof TextInputLayout && hint.contentEquals(((TextInputLayout) view).getHint()))
                return ((TextInputLayout) view).getEditText();
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    views.add(((ViewGroup) view).getChildAt(i));
        }
        // Fails the test when no layout has that hint.
        throw new AssertionError("no field " + hint);
    }

    private static View rowShowing(RecyclerView list, String text) {
        // Only the children the RecyclerView has laid out are searched, so the row must be on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Till.shows(list.getChildAt(i), text))
                return list.getChildAt(i);
        throw new AssertionError("no row shows " + text);
    }
}
