/*
 * Fans each print request out to the configured printers. A request method wraps a
 * document-building lambda and queues one PrintingTask on each DevicePrinter whose device declares
 * the matching DeviceType; stickers instead go to each Citizen label printer. The printer list is
 * loaded from the database on construction and replaced as a whole by initialize(), which shuts
 * down the queues of the previous printers. prepare() also changes the note itself: it builds
 * kitchen lines from unsent or unclaimed details and queues them. It then marks those details sent
 * or claimed in the database and clears the note's cancellations.
 */
package com.evvador.printing;

import android.content.Context;

import com.evvador.datas.KitchenLevel;
import com.evvador.datas.MyPrinter;
import com.evvador.datas.NoteDetailPrepare;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.Order;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.PrintBarcode;
import com.evvador.datas.bookings.Booking;
import com.evvador.datas.payment.AdvancePayment;
import com.evvador.printing.manager.templates.BarcodeManager;
import com.evvador.printing.manager.templates.OrderManager;
import com.evvador.printing.manager.templates.PrepareManager;
import com.evvador.printing.manager.templates.ReportManager;
import com.evvador.printing.manager.templates.StatisticManager;
import com.evvador.printing.manager.templates.TicketManager;
import com.evvador.printing.model.Justificatif;
import com.evvador.printing.model.Prepare;
import com.evvador.printing.tasks.PrintingTask;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The print service of the application (MyApplication.getPrintService()): each document is
 * queued as a PrintingTask on every activated printer of the matching type.
 */
public class PrintingService {

    public static final String TAG = "PrintingService";

    /** prepare(): send the lines not yet sent to the kitchen. */
    public static final int PREPARE = 1;
    /** prepare(): call for the next kitchen level. */
    public static final int RECLAM = 16;

    private final Context ctx;
    /**
     * The list is replaced as a whole rather than edited, and the field is volatile. A thread
     * iterating it therefore keeps a complete list even while initialize() swaps in a new one.
     */
    private volatile List<DevicePrinter> printers = new ArrayList<>();

    public PrintingService(Context context) {
        this.ctx = context.getApplicationContext();
        // Loads the activated printers from the database at once, so MyApplication.getInstance()
        // and its database must already be usable when this service is created.
        initialize(null);
    }

    /**
     * (Re)loads the printers; null reads them from the database. Jobs still queued on the old
     * printers are dropped.
     */
    public synchronized void initialize(ArrayList<MyPrinter> devices) {
        if (devices == null) {
            // A non-null list is used as given; only a null one triggers the database read, with
            // the false argument passed unchanged to printerHelper.get.
            devices = MyApplication.getInstance().getDatabase().printerHelper.get(false);
        }
        ArrayList<DevicePrinter> loaded = new ArrayList<>();
        for (MyPrinter device : devices) {
            // Printers that are not activated get no DevicePrinter, so they receive no job of any
            // kind.
            if (device.isActivated()) {
                loaded.add(new DevicePrinter(ctx, device));
            }
        }
        // The new list is fully built before the old queues are stopped, and stop() still reads
        // the old list because printers is only reassigned on the next line. shutdownNow drops
        // their pending jobs, including retries scheduled by onConnectFailed.
        stop();
        printers = loaded;
        Debug.d(TAG, "initialize: " + loaded.size() + " printer(s)");
    }

    /**
     * Stops every printer queue.
     */
    public void stop() {
        // After a stop the DevicePrinter objects still exist, but their queue() ignores every new
        // job.
        for (DevicePrinter printer : printers) {
            printer.shutdown();
        }
    }

    public List<DevicePrinter> getPrinters() {
        return printers;
    }

    /**
     * Checks the model name of each loaded printer, whatever types it declares, and returns true
     * as soon as one matches.
     */
    public boolean haveCitizenLabel() {
        for (DevicePrinter printer : printers) {
            if (printer.isCitizenLabel()) {
                return true;
            }
        }
        return false;
    }

    /////////////////////////
    /////// Tickets /////////
    /////////////////////////

    /**
     * The note (open) or the ticket (closed).
     */
    public void noteOrTicket(NoteTicket note) {
        // Every printer of type Ticket gets its own task. The lambda receives that task's context
        // and task, so each printer builds its own TicketManager.
        print(DevicePrinter.DeviceType.Ticket, (c, t) -> {
            TicketManager manager = new TicketManager(c, t);
            manager.print(note, 1);
            return manager;
        });
    }

    public void invoice(NoteTicket note) {
        print(DevicePrinter.DeviceType.Ticket, (c, t) -> {
            // The extra true argument selects the three-argument TicketManager constructor;
            // everything else matches noteOrTicket.
            TicketManager manager = new TicketManager(c, t, true);
            manager.print(note, 1);
            return manager;
        });
    }

    /**
     * The gift ticket.
     */
    public void ticketWithoutPrice(NoteTicket note) {
        print(DevicePrinter.DeviceType.Ticket, (c, t) -> {
            TicketManager manager = new TicketManager(c, t);
            manager.printWithoutPrice(note);
            return manager;
        });
    }

    public void justificatif(ArrayList<Justificatif> justificatifs) {
        print(DevicePrinter.DeviceType.Ticket, (c, t) -> {
            TicketManager manager = new TicketManager(c, t);
            manager.print(justificatifs);
            return manager;
        });
    }

    /**
     * A card payment receipt, as the terminal gave its text.
     */
    public void launchCBReceipt(String receipt) {
        print(DevicePrinter.DeviceType.Ticket, (c, t) -> {
            TicketManager manager = new TicketManager(c, t);
            manager.cbReceipt(receipt, 1);
            return manager;
        });
    }

    public void cashDrawerManual() {
        // Each Ticket printer gets its own job, which calls openCashDrawer on a fresh
        // ReportManager.
        print(DevicePrinter.DeviceType.Ticket, (c, t) -> {
            ReportManager manager = new ReportManager(c, t);
            manager.openCashDrawer();
            return manager;
        });
    }

    /////////////////////////
    /////// Kitchen /////////
    /////////////////////////

    /**
     * Kitchen tickets of a note on every preparation printer. PREPARE sends the lines not yet
     * sent (with the cancellations), the others being shown for information, and marks them
     * sent. RECLAM calls the next kitchen level still to claim and marks its lines claimed.
     */
    public void prepare(int mode, NoteTicket note) {
        // Any mode other than RECLAM, not only PREPARE, takes the sending path.
        boolean reclam = mode == RECLAM;

        KitchenLevel level = null;
        if (reclam) {
            // When the note has no next level left, nothing can be claimed, so the method returns
            // before building or printing anything.
            level = note.getNextLevelToSend();
            if (level == null) {
                return;
            }
        }

        ArrayList<NoteDetailPrepare> preparations = new ArrayList<>();
        ArrayList<NoteDetailPrepare> cancellations = new ArrayList<>();
        ArrayList<OrderDetail> sent = new ArrayList<>();

        for (OrderDetail detail : note.getDetails()) {
            // getOrderable() is dereferenced for every line in both modes. A line whose orderable
            // has no kitchen level is never claimed in RECLAM mode.
            KitchenLevel detailLevel = detail.getOrderable().getKitchenLevel();
            if (reclam) {
                // Levels are matched by id, so a KitchenLevel object that is a different instance
                // but has the same id still counts. Lines already claimed are left out.
                if (detailLevel != null && detailLevel.getId() == level.getId() && !detail.isClaimed()) {
                    preparations.add(new NoteDetailPrepare(detail, 2, NoteDetailPrepare.TYPE_RECLAM, false));
                    sent.add(detail);
                }
            } else if (detail.isNotSended()) {
                preparations.add(new NoteDetailPrepare(detail, 1, NoteDetailPrepare.TYPE_RECLAM, false));
                sent.add(detail);
            } else {
                preparations.add(new NoteDetailPrepare(detail, 1, NoteDetailPrepare.TYPE_INFORMATION, true));
            }
        }

        // Cancellations only travel with PREPARE. A RECLAM ticket carries none and leaves the
        // note's cancellations in place.
        if (!reclam) {
            for (OrderDetail detail : note.getCancellations()) {
                cancellations.add(new NoteDetailPrepare(detail, 1, NoteDetailPrepare.TYPE_RECLAM, false));
            }
        }

        // Information lines alone never produce a ticket. Example: a note whose three lines were
        // all sent earlier, with no cancellation, returns here with nothing queued and nothing
        // changed.
        if (sent.isEmpty() && cancellations.isEmpty()) {
            return;
        }

        boolean queued = false;
        for (DevicePrinter printer : printers) {
            if (printer.device.isType(DevicePrinter.DeviceType.Prepare)) {
                // Each printer gets its own Prepare carrying that printer's name, built now from
                // the current lines. All printers share the same preparations and cancellations
                // lists.
                Prepare prepare = new Prepare(note, printer.device.name, preparations, cancellations, reclam);
                printer.queue(new PrintingTask(ctx, printer, (c, t) -> {
                    PrepareManager manager = new PrepareManager(c, t, reclam);
                    manager.print(1, prepare);
                    return manager;
                }));
                queued = true;
            }
        }
        // With no Prepare printer configured, the lines stay unsent or unclaimed and the
        // cancellations stay on the note, so a later call sends them again.
        if (!queued) {
            return;
        }

        // Clearing the note's list leaves the queued tickets intact, because their cancellations
        // list holds NoteDetailPrepare objects built earlier.
        note.getCancellations().clear();
        // The database marks are written as soon as the tasks are queued, independent of how
        // printing later turns out on each printer.
        for (OrderDetail detail : sent) {
            if (reclam) {
                MyApplication.getInstance().getDatabase().sharedNoteHelper.setDetailClaimed(detail);
            } else {
                MyApplication.getInstance().getDatabase().sharedNoteHelper.setDetailSended(detail);
            }
        }
    }

    /**
     * A message about the note on the given kitchen printers.
     */
    public void kitchen_message(NoteTicket note, String message, List<DevicePrinter> devices) {
        // Only the printers passed in get the message, whatever types they declare; an empty list
        // prints nothing.
        for (DevicePrinter printer : devices) {
            Prepare prepare = new Prepare(note, printer.device.name, message);
            printer.queue(new PrintingTask(ctx, printer, (c, t) -> {
                PrepareManager manager = new PrepareManager(c, t, false);
                manager.message(prepare);
                return manager;
            }));
        }
    }

    /////////////////////////
    //////// Orders /////////
    /////////////////////////

    public void order(Order order) {
        print(DevicePrinter.DeviceType.Order, (c, t) -> {
            OrderManager manager = new OrderManager(c, t);
            manager.print(order);
            return manager;
        });
    }

    /**
     * The kitchen ticket of a webshop order.
     */
    public void orderPrepare(Order order) {
        print(DevicePrinter.DeviceType.Prepare, (c, t) -> {
            OrderManager manager = new OrderManager(c, t);
            manager.printPrepare(order);
            return manager;
        });
    }

    /**
     * Stickers of an order (an Order or the order JSON) on the Citizen label printers.
     */
    public void printSticker(JSONObject json) {
        Order order;
        try {
            // An Order is used as it is. Any other JSONObject becomes an Order by reparsing its
            // text, and a parse failure ends the call with nothing queued.
            order = json instanceof Order ? (Order) json : new Order(json.toString());
        } catch (JSONException e) {
            Debug.e(TAG, "printSticker", e);
            return;
        }
        for (DevicePrinter printer : printers) {
            // Stickers are chosen by printer model, not by DeviceType, so a Citizen printer
            // receives them even if it declares no type.
            if (printer.isCitizenLabel()) {
                printer.queue(new PrintingTask(ctx, printer, (c, t) -> {
                    OrderManager manager = new OrderManager(c, t);
                    manager.printSticker(order);
                    return manager;
                }));
            }
        }
    }

    /**
     * The order detail report.
     */
    public void detailOrder(JSONObject result) {
        print(DevicePrinter.DeviceType.Order, (c, t) -> {
            OrderManager manager = new OrderManager(c, t);
            manager.printDetails(result);
            return manager;
        });
    }

    /////////////////////////
    /////// Documents ///////
    /////////////////////////

    public void booking(List<Booking> bookings) {
        print(DevicePrinter.DeviceType.Ticket, (c, t) -> {
            ReportManager manager = new ReportManager(c, t);
            manager.printBookings(bookings);
            return manager;
        });
    }

    public void advancePayment(AdvancePayment advancePayment) {
        print(DevicePrinter.DeviceType.Ticket, (c, t) -> {
            ReportManager manager = new ReportManager(c, t);
            manager.printAdvancePayment(advancePayment);
            return manager;
        });
    }

    public void barcode(PrintBarcode printBarcode) {
        print(DevicePrinter.DeviceType.Barcode, (c, t) -> {
            BarcodeManager manager = new BarcodeManager(c, t);
            manager.print(printBarcode);
            return manager;
        });
    }

    /**
     * One response: the top products; three (general, payments, taxes): the overview.
     */
    public void statistic(JSONObject... responses) {
        print(DevicePrinter.DeviceType.Ticket, (c, t) -> {
            StatisticManager manager = new StatisticManager(c, t);
            // Exactly one response prints the top products. Any other count, including zero or
            // two, goes to printOverview as a new list.
            if (responses.length == 1) {
                manager.printTopProduct(responses[0]);
            } else {
                manager.printOverview(new ArrayList<>(Arrays.asList(responses)));
            }
            return manager;
        });
    }

    public void launchStateStock(JSONArray states) {
        print(DevicePrinter.DeviceType.Ticket, (c, t) -> {
            ReportManager manager = new ReportManager(c, t);
            manager.printStateStock(states);
            return manager;
        });
    }

    public void accountBalance(JSONObject balance) {
        print(DevicePrinter.DeviceType.Ticket, (c, t) -> {
            ReportManager manager = new ReportManager(c, t);
            manager.printAccountBalance(balance);
            return manager;
        });
    }

    private void print(DevicePrinter.DeviceType type, PrintingTask.Document document) {
        // The shared lambda runs once per task, so each printer builds its own manager and
        // document. When no printer has the type, the request is dropped without any message.
        for (DevicePrinter printer : printers) {
            if (printer.device.isType(type)) {
                printer.queue(new PrintingTask(ctx, printer, document));
            }
        }
    }
}
