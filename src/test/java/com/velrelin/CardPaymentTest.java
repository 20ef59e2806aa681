package com.velrelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.fragment.app.Fragment;

import com.evvador.R;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.datas.MyPrinter;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.payment.CBReceipt;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.manager.RequestCodeManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.testing.Till;
import com.evvador.tools.Tools;
import com.evvador.utility.MyApplication;
import com.ingenico.pclservice.PclService;
import com.izettle.dialog.DialogIZettleParameters;
import com.izettle.payments.android.ui.payment.CardPaymentActivity;
import com.sumup.merchant.reader.api.SumUpAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import terminal.PaymentTerminal;

/**
 * Card payments through CreditCardPaymentManager, one terminal family at a time: the Concert
 * terminal on the network, the Alrotro app answering an intent, the SumUp and iZettle SDKs, and
 * refusals of the CCV, Nepting and Ingenico terminals. The notes are paid with the favourite card
 * button of the note screen, as the cashier does.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    /**
     * Set fresh in setUp for each test; every settings and database call here goes through it.
     */
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        app = Till.open();
        // Enables payment means -18 and -39 and marks them favourite, which puts their buttons on
        // the note screen that the tests tap.
        Till.enable("enable_payment_-18", "favorite_payment_-18", "enable_payment_-39", "favorite_payment_-39");
    }

    // ------------------------------------------------------------------ Concert (network)

    /** The Concert stand-in on a free port, set in the Concert settings; no SMS or mail asked. */
    private void concertTerminal() throws Exception {
        int port = Till.freePort();
        PaymentTerminal.main(new String[]{"--concert", String.valueOf(port)});
        LocalPreferenceManager settings = LocalPreferenceManager.getInstance(app);
        settings.putString(LocalPreferenceConstant.PROTOCOL_CONCERT_IP_ADDRESS, "127.0.0.1");
        settings.putString(LocalPreferenceConstant.PROTOCOL_CONCERT_PORT, String.valueOf(port));
        settings.putBoolean(LocalPreferenceConstant.HANDLE_CB_SMS, false);
        settings.putBoolean(LocalPreferenceConstant.HANDLE_CB_MAIL, false);
    }

    private List<CBReceipt> receipts() {
        // Only today's receipts are read, which in each test are the ones that test made.
        return app.getDatabase().cbReceiptHelper.getAll(Tools.today());
    }

    @Test
    public void concertApprovalClosesTheNoteWithTheCardMovementAndItsReceipt() throws Exception {
        concertTerminal();
        // 12.50 is the approved amount; the refusal and cancellation tests below differ only in
        // paying 12.51 and 12.52.
        TakeNoteActivity screen = Till.noteOf(12.5f);

        Till.tap(screen.getWindow().getDecorView(), screen.getString(R.string.models_pm_card));
        Till.waitFor(screen::isFinishing);

        NoteTicket ticket = screen.getTicket();
        assertEquals(NoteTicket.CLOSED, ticket.getLevel());
        assertEquals(1, ticket.getPayments().size());
        Movement card = ticket.getPayments().get(0);
        assertEquals(MovementConstant.CARD, card.getPaymentMean().getId());
        assertEquals(12.5f, card.getSum(), 0.001f);
        List<CBReceipt> receipts = receipts();
        assertEquals(1, receipts.size());
        // One receipt of the Concert success type carries the same 12.5.
        assertEquals(CreditCardPaymentManager.CBReceiptType.CONCERT_SUCCESS, receipts.get(0).getType());
        assertEquals(12.5f, receipts.get(0).getAmount(), 0.001f);
    }

    @Test
    public void concertRefusalShowsTheTerminalMessageAndRecordsNothing() throws Exception {
        concertTerminal();
        TakeNoteActivity screen = Till.noteOf(12.51f);

        Till.tap(screen.getWindow().getDecorView(), screen.getString(R.string.models_pm_card));
        // A refusal shows as a tagged error fragment rather than a toast, so the wait polls for
        // that tag.
        Till.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("DialogErrorConcert") != null);

        Fragment error = screen.getSupportFragmentManager().findFragmentByTag("DialogErrorConcert");
        assertNotNull("the Concert error dialog", error);
        Till.idle();
        // The terminal's refusal text is expected in the dialog's error field.
        assertTrue(error.getView().<android.widget.TextView>findViewById(R.id.text_error).getText().toString().contains("Card refused"));
        assertFalse(screen.isFinishing());
        assertTrue(screen.getTicket().getPayments().isEmpty());
        assertTrue(receipts().isEmpty());
    }

    @Test
    public void concertCancellationOnlyWarnsAndLeavesTheNoteToPay() throws Exception {
        concertTerminal();
        TakeNoteActivity screen = Till.noteOf(12.52f);

        Till.tap(screen.getWindow().getDecorView(), screen.getString(R.string.models_pm_card));
        // A cancellation only shows the transaction_ko toast and adds no Concert error fragment,
        // which is what sets it apart from the refusal above.
        Till.waitFor(() -> screen.getString(R.string.transaction_ko).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(screen.getString(R.string.transaction_ko), ShadowToast.getTextOfLatestToast());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("DialogErrorConcert"));
        assertFalse(screen.isFinishing());
        assertTrue(screen.getTicket().getPayments().isEmpty());
        assertTrue(receipts().isEmpty());
    }

    // ------------------------------------------------------------------ Alrotro (intent app)

    private void installAlrotro() {
        // Registers the Alrotro package so the till finds the app installed; Robolectric only
        // records the activity it starts, so no real app is needed.
        PackageInfo alrotro = new PackageInfo();
        alrotro.packageName = "com.alrotro.macewindu";
        alrotro.applicationInfo = new ApplicationInfo();
        alrotro.applicationInfo.packageName = alrotro.packageName;
        shadowOf(app.getPackageManager()).installPackage(alrotro);
    }

    /** The request the Alrotro app received, from the data of its deep link. */
    private static JSONObject alrotroRequest(ShadowActivity.IntentForResult started) throws Exception {
        // The request goes out as an alrotro: deep link whose data query parameter holds the JSON
        // request.
        assertEquals(RequestCodeManager.PAY_WITH_ALROTRO_INTENT_CODE, started.requestCode);
        assertEquals("alrotro", started.intent.getData().getScheme());
        return new JSONObject(started.intent.getData().getQueryParameter("data"));
    }

    private static Intent alrotroAnswer(String status, long cents, String transaction) {
        // The answer is a JSON string in the response extra, with the amount in integer cents:
        // 12.50 is 1250.
        return new Intent().putExtra("response", "{\"status\":\"" + status + "\",\"amount\":" + cents
                + ",\"clientCardTicket\":\"CLIENT\",\"merchantCardTicket\":\"MERCHANT\",\"transactionId\":\"" + transaction + "\"}");
    }

    @Test
    public void anInstalledAlrotroAppTakesTheCardBeforeTheConcertTerminalAndItsAnswerClosesTheNote() throws Exception {
        // Concert is set up too, so this test checks that an installed Alrotro app is asked first.
        concertTerminal();
        installAlrotro();
        TakeNoteActivity screen = Till.noteOf(12.5f);

        Till.tap(screen.getWindow().getDecorView(), screen.getString(R.string.models_pm_card));
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("the Alrotro app is asked to pay", started);
        JSONObject request = alrotroRequest(started);
        // 12.50 goes out as 1250 cents with type debit.
        assertEquals(1250, request.getInt("amount"));
        assertEquals("debit", request.getString("type"));

        // Robolectric does not run the started app, so its result is handed back to the note
        // screen directly.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, alrotroAnswer("ok", 1250, "AL-1"));
        Till.waitFor(screen::isFinishing);

        NoteTicket ticket = screen.getTicket();
        assertEquals(NoteTicket.CLOSED, ticket.getLevel());
        assertEquals(1, ticket.getPayments().size());
        assertEquals(12.5f, ticket.getPayments().get(0).getSum(), 0.001f);
        // The Alrotro transaction id becomes the movement's comment.
        assertEquals("AL-1", ticket.getPayments().get(0).getComment());
        List<CBReceipt> receipts = receipts();
        assertEquals(1, receipts.size());
        assertEquals(CreditCardPaymentManager.CBReceiptType.ALROTRO_SUCCESS, receipts.get(0).getType());
    }

    @Test
    public void aRefundSendsTheNegativeAmountAndReturnsADebitMovement() throws Exception {
        installAlrotro();
        TakeNoteActivity screen = Till.noteOf(12.5f);
        List<PaymentResult> succeeded = new ArrayList<>();
        // Built directly instead of coming from a tap on the note, with −12.50 as the amount; the
        // note itself is not paid by this test.
        PaymentParams refund = new PaymentParams(MovementConstant.getStaticPaymentMean(screen, MovementConstant.CARD),
                -12.5f, screen.getTicket().getIdNote(), Tools.today(), Tools.now(), "T-1", 0, 0);

        // execute must return true here, and only the success callback records anything.
        assertTrue(CreditCardPaymentManager.getInstance().execute(screen, refund, new RunnableArg() {
            @Override
            public void success(PaymentResult result) {
                succeeded.add(result);
            }

            @Override
            public void cancelled(PaymentResult result) {
            }

            @Override
            public void failed(PaymentResult result) {
            }
        }));
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        JSONObject request = alrotroRequest(started);
        // Worked refund: −12.50 goes out as −1250 cents with type reversal.
        assertEquals(-1250, request.getInt("amount"));
        assertEquals("reversal", request.getString("type"));

        // The answer's amount is a positive 1250, yet the movement below is −12.5, so its sign
        // comes from the request parameters and not from the answer.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, alrotroAnswer("ok", 1250, "AL-2"));
        Till.idle();

        assertEquals(1, succeeded.size());
        assertEquals(-12.5f, succeeded.get(0).getMovements().get(0).getSum(), 0.001f);
    }

    // ------------------------------------------------------------------ SumUp (SDK)

    @Test
    public void aSumUpCheckoutRecordsTheSumUpMovementAndItsReceipt() throws Exception {
        // SumUp is switched on in preferences, and its login screen is run with an affiliate key
        // before the note is paid.
        LocalPreferenceManager.getInstance(app).putBoolean(LocalPreferenceConstant.SUM_UP_GESTION, true);
        Robolectric.buildActivity(SumUpAPI.LoginActivity.class, new Intent().putExtra("affiliate_key", "key")).setup();
        TakeNoteActivity screen = Till.noteOf(12.5f);

        Till.tap(screen.getWindow().getDecorView(), screen.getString(R.string.models_pm_sum_up));
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("the SumUp checkout is started", started);
        assertEquals(SumUpAPI.CheckoutActivity.class.getName(), started.intent.getComponent().getClassName());
        // The checkout screen is built from the started intent; its result code and data are then
        // handed back to the note screen.
        Activity checkout = Robolectric.buildActivity(SumUpAPI.CheckoutActivity.class, started.intent).setup().get();

        shadowOf(screen).receiveResult(started.intent, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
        Till.waitFor(screen::isFinishing);

        NoteTicket ticket = screen.getTicket();
        assertEquals(NoteTicket.CLOSED, ticket.getLevel());
        // The movement uses the SumUp mean, not the card mean.
        assertEquals(MovementConstant.SUM_UP, ticket.getPayments().get(0).getPaymentMean().getId());
        assertEquals(12.5f, ticket.getPayments().get(0).getSum(), 0.001f);
        assertEquals(CreditCardPaymentManager.CBReceiptType.SUMUP_SUCCESS, receipts().get(0).getType());
    }

    // ------------------------------------------------------------------ iZettle (SDK)

    /** A note of that total paid by card; the iZettle screen it starts answers back. */
    private TakeNoteActivity paidWithIZettle(float total) {
        // Tapping the card button starts the iZettle reader screen, which is built here and its
        // result passed back; Till.idle runs the handling, and the caller does its own waiting for
        // the note to close.
        TakeNoteActivity screen = Till.noteOf(total);
        Till.tap(screen.getWindow().getDecorView(), screen.getString(R.string.models_pm_card));
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CardPaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity reader = Robolectric.buildActivity(CardPaymentActivity.class, started.intent).setup().get();
        shadowOf(screen).receiveResult(started.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        Till.idle();
        return screen;
    }

    @Test
    public void iZettleSwitchedOnInItsSettingsTakesTheCardAndARefusalLeavesTheNoteOpen() throws Exception {
        // A note screen at 1.00 only hosts the iZettle settings dialog, where the enable switch is
        // clicked and saved.
        TakeNoteActivity settings = Till.noteOf(1f);
        DialogIZettleParameters dialog = new DialogIZettleParameters(settings);
        dialog.show(settings.getSupportFragmentManager(), "IZettle_DIALOG_PARAMETERS");
        Till.idle();
        dialog.requireView().findViewById(R.id.izettle_enable).performClick();
        dialog.requireView().findViewById(R.id.save_button).performClick();

        // 7.60 is approved and closes its note with an iZettle receipt.
        TakeNoteActivity paid = paidWithIZettle(7.60f);
        Till.waitFor(paid::isFinishing);
        assertEquals(NoteTicket.CLOSED, paid.getTicket().getLevel());
        assertEquals(7.6f, paid.getTicket().getPayments().get(0).getSum(), 0.001f);
        assertEquals(CreditCardPaymentManager.CBReceiptType.IZETTLE_SUCCESS, receipts().get(0).getType());

        // 7.51 is refused: the note stays open, no payment is added, and the toast shows the
        // refusal text.
        TakeNoteActivity refused = paidWithIZettle(7.51f);
        assertFalse(refused.isFinishing());
        assertTrue(refused.getTicket().getPayments().isEmpty());
        assertEquals("Card refused", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ Pax (intent app)

    /** An approved Pax answer closes the note even when one of its extras carries no value. */
    @Test
    public void anApprovedPaxAnswerWithAnEmptyExtraStillRecordsTheCardPayment() throws Exception {
        // The device maker is set to PAX and the Pax app installed; the card button is then
        // expected to use the Pax request code.
        ShadowBuild.setManufacturer("PAX");
        PackageInfo pax = new PackageInfo();
        pax.packageName = "fr.paxtechnology.cbapp";
        pax.applicationInfo = new ApplicationInfo();
        pax.applicationInfo.packageName = pax.packageName;
        shadowOf(app.getPackageManager()).installPackage(pax);
        TakeNoteActivity screen = Till.noteOf(12.5f);

        Till.tap(screen.getWindow().getDecorView(), screen.getString(R.string.models_pm_card));
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RequestCodeManager.PAY_WITH_PAX_INTENT_CODE, started.requestCode);
        // Result code "00" is sent with a null merchant receipt; the cast picks the String
        // overload of putExtra, so the extra is present but carries no value.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("fr.paxtechnology.cbapp.ResponseResult", "00")
                .putExtra("fr.paxtechnology.cbapp.MerchantReceipt", (String) null));
        Till.waitFor(screen::isFinishing);

        assertEquals(NoteTicket.CLOSED, screen.getTicket().getLevel());
        assertEquals(12.5f, screen.getTicket().getPayments().get(0).getSum(), 0.001f);
        // A Pax approval is filed under the Nepting success receipt type.
        assertEquals(CreditCardPaymentManager.CBReceiptType.NEPTING_SUCCESS, receipts().get(0).getType());
    }

    // ------------------------------------------------------------------ refusals (CCV, Nepting, Ingenico)

    /** A note of 12.51 paid by card: the terminal refuses it, the till says so and the note stays open. */
    private void refusedLeavesTheNoteOpen(int message) throws Exception {
        // 12.51 is the same amount the Concert refusal uses; each caller passes the toast string
        // its terminal is expected to show.
        TakeNoteActivity screen = Till.noteOf(12.51f);
        Till.tap(screen.getWindow().getDecorView(), screen.getString(R.string.models_pm_card));
        // The wait compares the latest toast with the resolved string of the given resource id.
        Till.waitFor(() -> screen.getString(message).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertTrue(screen.getTicket().getPayments().isEmpty());
    }

    @Test
    public void aCardRefusedOnTheCcvTerminalLeavesTheNoteOpen() throws Exception {
        // The CCV settings are a JSON string with the IP and a free port on which nothing is
        // started here; the expected toast is the generic error string.
        LocalPreferenceManager.getInstance(app).putString(LocalPreferenceConstant.PROTOCOL_CCV_PREFERENCES, "{ip: '127.0.0.1', port: '" + Till.freePort() + "'}");
        refusedLeavesTheNoteOpen(R.string.error);
    }

    @Test
    public void aCardRefusedOnTheNeptingReaderOfAPaxE600LeavesTheNoteOpen() throws Exception {
        // A PAX E600 with a merchant id set is the setup under which the Nepting reader is
        // expected to take the card.
        ShadowBuild.setManufacturer("PAX");
        ShadowBuild.setModel("E600");
        LocalPreferenceManager.getInstance(app).putString(LocalPreferenceConstant.MERCHANTID, "M-1");
        refusedLeavesTheNoteOpen(R.string.transaction_ko);
    }

    @Test
    public void aCardRefusedOnTheIngenicoBluetoothTerminalLeavesTheNoteOpen() throws Exception {
        PclService terminal = Robolectric.buildService(PclService.class).create().get();
        // The shadow application returns this service's binder whenever PclService is bound, so
        // the binding reaches the in-process service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PclService.class), terminal.onBind(new Intent()));
        // The device is described by a JSON printer entry with a Bluetooth connection and an empty
        // types list.
        app.getIngenicoManager().setDevice(new MyPrinter(new JSONObject("{name: 'iCT250', address: '00:11:22:33:44:55', connection: 'Bluetooth', types: []}")));
        refusedLeavesTheNoteOpen(R.string.transaction_ko);
    }
}
