/*
 * Robolectric tests that open the app's dialogs on a bare activity, drive their views with text,
 * clicks, editor actions and the back key, and check what reaches the caller and whether the
 * dialog closes. Every override, lambda and proxy callback appends to the shared answers list, so
 * each test asserts the exact calls in order; JUnit builds a new test instance per method, so the
 * list starts empty each time. Helpers build a number prompt, a list dialog, a recording proxy for
 * any callback interface, and the fidelity choice on a note screen. The last test shows eight
 * fragment dialogs, recreates the activity and checks which ones come back and still work.
 */
package com.evvador.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelin.VivaWalletDialogParameters;

import com.evvador.R;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.datas.FormulaProduct;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.OrderRequestFilter;
import com.evvador.datas.Orderable;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.datas.taxes.Tax;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.interfaces.asknumberphone.CallbackForAskNumberPhone;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.testing.Till;
import com.evvador.utility.FidelityPopupClickListener;
import com.evvador.utility.MyApplication;
import com.izettle.dialog.DialogIZettleParameters;
import com.lornerex.dialog.DialogParameters;
import com.lornerex.dialog.DialogParametersInterface;
import com.lornerex.utility.PreferencesManager;
import com.torterio.dialog.DialogErrorConcert;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shared dialogs, opened with their layouts in a screen: what the operator types or picks is
 * what the caller gets.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Host for the plain dialogs, rebuilt before each test.
     */
    private Activity activity;
    /**
     * Ordered record of every callback; the assertions compare it with the calls expected,
     * including refused answers.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so dialogs shown on it get
        // a window to attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // ------------------------------------------------------------------ prompts

    @Test
    public void promptDialogReturnsWhatWasTypedAndClosesOnceAccepted() {
        // The return value decides the dialog's fate as the asserts show: false keeps the prompt
        // open, true closes it; here only a non-blank answer is accepted.
        PromptDialog dialog = new PromptDialog(activity, R.string.open_service, "Table", InputType.TYPE_CLASS_TEXT, 0) {
            @Override
            public boolean onOkClicked(String input, boolean checked) {
                answers.add(input);
                // For " " the trimmed text is empty, so this returns false and the first click
                // below is refused.
                return !input.trim().isEmpty();
            }
        };
        dialog.show();
        // The title resource is shown in txt_dia and the third argument is the initial text of the
        // field.
        assertEquals(activity.getString(R.string.open_service), ((TextView) dialog.findViewById(R.id.txt_dia)).getText().toString());
        assertEquals("Table", dialog.editText.getText().toString());

        dialog.editText.setText(" ");
        // The callback still runs on a refused answer, which is why " " appears in answers.
        dialog.findViewById(R.id.positive).performClick();
        assertTrue("a refused answer keeps the prompt open", dialog.isShowing());

        dialog.editText.setText("Table 12");
        dialog.findViewById(R.id.positive).performClick();

        // Both attempts reached the callback; only the second closed the dialog.
        assertEquals(Arrays.asList(" ", "Table 12"), answers);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theKeyboardDoneKeyAnswersAndBackAnswersNothing() {
        PromptDialog done = prompt();
        done.editText.setText("42");
        // The keyboard's done action answers like the positive button: "42" is recorded and the
        // dialog closes.
        done.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("42"), answers);
        assertFalse(done.isShowing());

        PromptDialog back = prompt();
        back.editText.setText("7");
        // The negative button closes without calling onOkClicked, so answers still holds only
        // "42".
        back.findViewById(R.id.negative).performClick();
        assertEquals(Arrays.asList("42"), answers);
        assertFalse(back.isShowing());
    }

    @Test
    public void promptDoubleDialogReturnsBothFields() {
        // The first field starts with "1 rue Haute" and the second with nothing; the test only
        // types into the second.
        PromptDoubleDialog dialog = new PromptDoubleDialog(activity, "Address", "Street", "City", "1 rue Haute", null,
                InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT) {
            @Override
            public boolean onOkClicked(String input, String input2) {
                // Both inputs are joined with "|" so one entry in answers proves which value came
                // from which field.
                answers.add(input + "|" + input2);
                return true;
            }
        };
        dialog.show();
        ((EditText) dialog.findViewById(R.id.editText2)).setText("Lyon");
        dialog.findViewById(R.id.positive).performClick();

        assertEquals(Arrays.asList("1 rue Haute|Lyon"), answers);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void supplementPriceDialogWritesThePriceAndTaxGroupingIntoTheProduct() {
        // Two groupings share one 10% tax; they differ only in id and name.
        Tax vat = new Tax(1, "VAT 10", 10f);
        List<TaxGrouping> groupings = Arrays.asList(new TaxGrouping(5, "Food", vat, vat, 100f, 0f), new TaxGrouping(6, "Drinks", vat, vat, 100f, 0f));
        // The price 1.5 is what the dialog puts in editText1.
        FormulaProduct supplement = new FormulaProduct(1, null, 1.5f, 1, 2, 6);
        PromptSpinnerDialog dialog = new PromptSpinnerDialog(activity, R.string.define_supplement_price, supplement,
                InputType.TYPE_CLASS_NUMBER, 0, groupings) {
            @Override
            public void onOkClicked() {
                // Read after the dialog has written the typed price into the product, so it yields
                // 2.25 rather than 1.5.
                answers.add(supplement.getPoints());
            }
        };
        dialog.show();
        EditText price = dialog.findViewById(R.id.editText1);
        Spinner spinner = dialog.findViewById(R.id.spinner1);
        assertEquals("1.5", price.getText().toString());
        // Position 1 is the grouping with id 6 in the list above, so the dialog preselects the
        // product's current grouping.
        assertEquals(1, spinner.getSelectedItemPosition());

        price.setText("2.25");
        // Position 0 is the grouping with id 5, which the positive click writes into the product
        // as its VAT group.
        spinner.setSelection(0);
        dialog.findViewById(R.id.positive).performClick();

        // The float is boxed to a Float, which equals the boxed value the callback added.
        assertEquals(Arrays.asList(2.25f), answers);
        assertEquals(5, supplement.getVatGroup());
        assertFalse(dialog.isShowing());
    }

    // ------------------------------------------------------------------ lists

    @Test
    public void listDialogReportsThePickedOptionAndIgnoresDisabledOnes() {
        MyListDialog.MyListOption disabled = new MyListDialog.MyListOption(2, "Delete", null, null);
        // A disabled option is still drawn but its click is ignored.
        disabled.disabled = true;
        ArrayList<MyListDialog.MyListOption> options = new ArrayList<>(Arrays.asList(
                new MyListDialog.MyListOption(1, "Edit", "change the note", null),
                disabled,
                new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_SEND_MAIL, "Send", null, null)));

        MyListDialog dialog = listDialog(options);
        RecyclerView list = (RecyclerView) dialog.getView();
        // listDialog idles the main looper, so the RecyclerView has laid out a child per option,
        // disabled one included.
        assertEquals(3, list.getChildCount());
        assertEquals("Edit", ((TextView) list.getChildAt(0).findViewById(R.id.option_name)).getText().toString());

        // Clicking the disabled row calls nothing and leaves the dialog open.
        list.getChildAt(1).performClick();
        assertTrue(answers.isEmpty());
        assertTrue(dialog.isShowing());

        list.getChildAt(0).performClick();
        // The int overload receives the option's id, 1, and the dialog closes after the pick.
        assertEquals(Arrays.asList(1), answers);
        assertFalse(dialog.isShowing());

        // A second dialog is needed because the first one closed; the same option list is reused.
        MyListDialog other = listDialog(options);
        ((RecyclerView) other.getView()).getChildAt(2).performClick();
        // The send-mail option also arrives through the int overload, as its constant id.
        assertEquals(Arrays.asList(1, ListDialogItem.MENU_ACTION_SEND_MAIL), answers);
    }

    // ------------------------------------------------------------------ alerts

    @Test
    public void confirmDialogCallsBackTheAnswerGiven() {
        AlertView.confirmAlert(R.string.valid, R.string.back, "Delete", "Delete the note?", activity,
                () -> { answers.add("yes"); return null; }, () -> { answers.add("no"); return null; });
        Dialog question = ShadowDialog.getLatestDialog();
        // The looper is idled so any posted dismiss would have run before the check.
        question.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue("back does not answer for the operator", question.isShowing());
        // The positive button answers "yes" through the first lambda.
        question.findViewById(R.id.positive).performClick();

        // The last argument makes this dialog cancelable: back then answers through onCancel.
        ConfirmDialog cancelable = new ConfirmDialog(R.string.valid, R.string.back, "Delete", "Delete the note?", activity, true) {
            @Override
            public void onValid() {
                answers.add("yes");
            }

            @Override
            public void onCancel() {
                answers.add("no");
            }
        };
        cancelable.show();
        cancelable.onBackPressed();
        ShadowLooper.idleMainLooper();

        // "yes" comes from the first dialog's button and "no" from the second dialog's back key.
        assertEquals(Arrays.asList("yes", "no"), answers);
        assertFalse(cancelable.isShowing());
    }

    @Test
    public void alertRunsItsCallbackAfterClosing() {
        MyAlertDialog alert = new MyAlertDialog("Error", "Printer offline", activity, () -> { answers.add("closed"); return null; });
        alert.show();
        assertEquals("Printer offline", alert.getTextView().getText().toString());
        // With a single callback the alert shows no negative button.
        assertEquals(View.GONE, alert.findViewById(R.id.negative).getVisibility());

        alert.findViewById(R.id.positive).performClick();

        // The callback runs once the positive button closes the alert.
        assertEquals(Arrays.asList("closed"), answers);
        assertFalse(alert.isShowing());
    }

    @Test
    public void progressDialogShowsItsTextOnlyWhenThereIsOne() {
        ProgressDialog progress = new ProgressDialog(activity, "Printing");
        progress.show();
        assertEquals(View.VISIBLE, progress.findViewById(R.id.text).getVisibility());

        // An empty title hides the text view while the dialog stays up.
        progress.setTitle("");
        assertEquals(View.GONE, progress.findViewById(R.id.text).getVisibility());
        assertTrue(progress.isShowing());
    }

    // ------------------------------------------------------------------ fidelity

    /** A line paid with the client's fidelity points, then taken back in the fidelity choice, is charged again. */
    @Test
    public void aLineTakenBackFromTheFidelityChoiceIsChargedAgain() throws Exception {
        MyApplication app = Till.open("FIDELITY_GESTION");
        // Client 55 holds 10 fidelity points, enough to pay for the 2-point croissant below.
        app.getDatabase().clientHelper.insert(new JSONObject("{id: 55, civility: 0, category: 1, supplier: 0, firstname: 'Lea',"
                + " lastname: 'Martin', society: '', mail: '', mail_2: '', phone: '', phone_2: '', address: '', postal: '', city: '',"
                + " reference: '', group: null, description: '', company_identification: '', tax_identification: '',"
                + " activity_identification: '', birthday: '', enable_marketing: 0, send_by_mail: 0, credit_amount: '0',"
                + " credit_fidelity_amount: '0', id_client_account: null, phone_country: '', phone_2_country: '', fidelity_points: '10', archive: 0}"));
        // The extras open the note on sale method 1 with client 55 attached.
        TakeNoteActivity screen = Robolectric.buildActivity(TakeNoteActivity.class, new Intent(app, TakeNoteActivity.class)
                .putExtra("SALE_METHOD", 1L).putExtra("CLIENT", 55L)).setup().get();
        Orderable croissant = new Orderable(4, 1, "Croissant", "Croissant", app.getDatabase().tvaCodeHelper.get(1), 1.2f, 0, false, false, 0, "", 0, false, false);
        croissant.setFidelityPoints(2);
        // Goes through the product list's click handler, as a tap on the product would.
        screen.getRecyclerViewAdapterForProducts().onOrderableClick(croissant);

        // Taking the line on points brings the note total to 0.
        fidelityChoice(screen, R.id.button_action_free);
        assertEquals(0f, screen.getTicket().getDynamicTotalTTC(), 0.001f);
        // Taking the line back out of the fidelity choice restores its 1.2 price.
        fidelityChoice(screen, R.id.button_free);
        assertEquals(1.2f, screen.getTicket().getDynamicTotalTTC(), 0.001f);
    }

    // ------------------------------------------------------------------ a re-created screen

    /**
     * Turning the screen re-creates the dialogs it shows: those whose callback is lost close, those
     * that only read the preferences show again and still save.
     */
    @Test
    public void dialogsShownWhenTheScreenIsRecreatedDoNotCrash() {
        // An AppCompatActivity supplies the support fragment manager, and the controller is kept
        // to recreate the screen.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity screen = controller.get();
        FragmentManager fragments = screen.getSupportFragmentManager();
        // Each dialog has its own tag, which is how the survivors are identified after recreation.
        DialogErrorConcert.Companion.newInstance(screen, 0, "Terminal offline",
                callback(DialogErrorConcert.Companion.CallbackDialogErrorConcert.class)).show(fragments, "concert error");
        new ClientNumberManagement(screen, ClientNumberManagement.STATE_DIALOG.BLOCK_CARD_WITH_NUMBER, null,
                callback(CallbackForAskNumberPhone.class)).show(fragments, "client number");
        new DialogParameters(screen, new PreferencesManager(""), callback(DialogParametersInterface.class)).show(fragments, "ccv");
        new VivaWalletDialogParameters(screen).show(fragments, "viva wallet");
        new DialogIZettleParameters(screen).show(fragments, "izettle");
        DialogChoiceTypeFree.Companion.newInstance(screen, callback(DialogChoiceTypeFree.Companion.CallbackTypeFreeSelected.class),
                new OrderDetail(new Orderable(-1, "Misc", "Misc"), 2)).show(fragments, "type free");
        RubricListDialogFragment.Companion.newInstance(screen, 0, new ArrayList<>(),
                callback(RubricListDialogFragment.Companion.CallbackRubricListDialog.class)).show(fragments, "rubrics");
        FilterOrderDialog.Companion.newInstance(screen, new OrderRequestFilter(), null, v -> answers.add("filter")).show(fragments, "order filter");
        // show() commits the fragment transactions asynchronously; idling lets all eight be added
        // before they are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(8, fragments.getFragments().size());

        // Recreation destroys the activity and restores its fragments in a new one, which
        // controller.get() then returns.
        controller.recreate();
        ShadowLooper.idleMainLooper();

        List<String> shown = new ArrayList<>();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            shown.add(fragment.getTag());
        }
        // Only the two parameter screens built from the activity alone come back; the six given
        // callbacks are gone.
        assertEquals(Arrays.asList("viva wallet", "izettle"), shown);
        // requireView throws when the fragment has no view, so this also proves the restored
        // dialog was inflated again.
        View viva = controller.get().getSupportFragmentManager().findFragmentByTag("viva wallet").requireView();
        ((CompoundButton) viva.findViewById(R.id.enable_tips)).setChecked(true);
        viva.findViewById(R.id.save_button).performClick();
        // The tip switch was saved to the local preferences by the re-created dialog.
        assertTrue(LocalPreferenceManager.getInstance(screen).getBoolean(LocalPreferenceConstant.VIVAWALLET_TIPS_ENABLE, false));
        // No proxy or filter listener recorded a call, so closing the six dialogs fired none of
        // their callbacks.
        assertTrue("no callback was called", answers.isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** A callback of that interface that notes the name of each call. */
    @SuppressWarnings("unchecked")
    private <T> T callback(Class<T> type) {
        // The proxy implements just that interface and returns null for every call, which suits
        // methods returning void or an object.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            answers.add(method.getName());
            return null;
        });
    }

    private PromptDialog prompt() {
        // No initial text and an accept-all callback: any typed input closes the prompt.
        PromptDialog dialog = new PromptDialog(activity, R.string.open_service, null, InputType.TYPE_CLASS_NUMBER, 0) {
            @Override
            public boolean onOkClicked(String input, boolean checked) {
                answers.add(input);
                return true;
            }
        };
        // Shown before returning, so the caller can reach editText at once.
        dialog.show();
        return dialog;
    }

    private MyListDialog listDialog(ArrayList<MyListDialog.MyListOption> options) {
        // Both overloads record their argument; the asserts expect ints, so picks arrive through
        // the id overload.
        MyListDialog dialog = new MyListDialog(activity, options) {
            @Override
            public void onListItemClick(ListDialogItem item) {
                answers.add(item);
            }

            @Override
            public void onListItemClick(int id) {
                answers.add(id);
            }
        };
        dialog.show();
        // Idling lets the RecyclerView lay out its rows before the caller reads its children.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /** Opens the fidelity choice on the note, taps that button of its first line and confirms. */
    private void fidelityChoice(TakeNoteActivity screen, int button) {
        // execute() opens the fidelity choice for the note's ticket; onFinished adds "chosen",
        // which the fidelity test does not assert.
        new FidelityPopupClickListener(screen, screen.getTicket()) {
            @Override
            public void onFinished() {
                answers.add("chosen");
            }
        }.execute();
        ShadowLooper.idleMainLooper();
        // The newest dialog is the fidelity choice just opened.
        Dialog choice = ShadowDialog.getLatestDialog();
        ((RecyclerView) choice.findViewById(R.id.detailsRecyclerView)).getChildAt(0).findViewById(button).performClick();
        choice.findViewById(R.id.positive).performClick();
    }
}
