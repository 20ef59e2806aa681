/*
 * The clients side of the back-office stand-in: the client file (/clients, searches by name,
 * reference or phone, pages), their addresses, cards and loyalty accounts, their account balance
 * and statement (what they owe on credit, settled through /account_statement), deposits
 * (/advance_payments) and loyalty history. Clients are kept in the form Client(JSONObject) reads:
 * amounts as text, flags as 0/1, "group" null or {id}. Sales (tickets paid on the client account or
 * on credit) move these balances through the methods used by Sales.
 */
package backoffice;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Customers {

    /** Payment means of the till (MovementConstant): paid from the client account, or owed. */
    static final long CLIENT_ACCOUNT = -15;
    static final long CREDIT = -30;

    /** Code the till reads as a client reference error. */
    static final long REFERENCE_ERROR = -17;

    private final Store store;

    Customers(Store store) {
        this.store = store;
    }

    void register(Map<String, BackOfficeStandIn.Route> routes) {
        routes.put("clients", this::clients);
        routes.put("client_accounts", this::clientAccounts);
        routes.put("client_cards", this::clientCards);
        routes.put("client_addresses", this::addresses);
        routes.put("account_statement", this::statement);
        routes.put("account_balance", this::balance);
        routes.put("advance_payments", this::advancePayments);
        routes.put("fidelity_history", this::fidelityHistory);
        routes.put("ticket_pictures", this::ticketPictures);
    }

    // ------------------------------------------------------------------ the client form

    /** A posted client (Client.toJSON) in its stored form; null when the reference is taken. */
    private Map<String, Object> normalize(Map<String, Object> c) {
        for (String key : new String[]{"firstname", "lastname", "society", "mail", "mail_2", "phone", "phone_2", "address",
                "postal", "city", "reference", "description", "company_identification", "tax_identification",
                "activity_identification", "phone_country", "phone_2_country"}) {
            if (Json.isNull(c, key))
                c.put(key, "");
        }
        c.put("civility", Json.lng(c, "civility", 0));
        c.put("category", Json.lng(c, "category", 1));
        c.put("supplier", Json.lng(c, "supplier", 0));
        c.put("enable_marketing", Json.lng(c, "enable_marketing", 0));
        c.put("send_by_mail", Json.lng(c, "send_by_mail", 0));
        c.put("archive", Json.lng(c, "archive", 0));
        Map<String, Object> group = Json.object(c, "group");
        c.put("group", group == null || Json.lng(group, "id", 0) <= 0 ? Json.NULL : Json.obj("id", Json.lng(group, "id", 0)));
        long day = Json.lng(c, "birth_day", 0), month = Json.lng(c, "birth_month", 0), year = Json.lng(c, "birth_year", 0);
        if (day > 0 && month > 0)
            c.put("birthday", String.format(Locale.ROOT, "%04d-%02d-%02d", Math.max(year, 0), month, day));
        else if (Json.isNull(c, "birthday"))
            c.put("birthday", "");
        amount(c, "credit_amount", Json.num(c, "credit_amount", 0));
        amount(c, "credit_fidelity_amount", Json.num(c, "credit_fidelity_amount", 0));
        amount(c, "fidelity_points", Json.num(c, "fidelity_points", 0));
        if (!c.containsKey("id_client_account"))
            c.put("id_client_account", Json.NULL);
        if (!Json.str(c, "reference").isEmpty()) {
            long id = Json.lng(c, "id", 0);
            for (Map<String, Object> other : store.all("clients")) {
                if (Json.lng(other, "id", 0) != id && Json.str(c, "reference").equals(Json.str(other, "reference")))
                    return null;
            }
        }
        c.remove("light_request");
        return c;
    }

    static void amount(Map<String, Object> map, String key, double value) {
        double rounded = Math.round(value * 100) / 100.0;
        map.put(key, rounded == Math.rint(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded));
    }

    Map<String, Object> client(long id) {
        return store.get("clients", id);
    }

    // ------------------------------------------------------------------ /clients

    /**
     * GET /clients [{reference} | {category, id_group, limit_to, limit_from, search}]: the matching
     * clients (all of them with no filter). GET /clients/{id}: that client in a one-item list.
     * GET /clients/attributes/{id}: the client's attribute values. POST /clients[/{id}] with the
     * client, or with "action" ADD / UPDATE / DELETE {id}.
     */
    private Map<String, Object> clients(Call call) {
        if (call.seg(1).equals("attributes"))
            return attributeValues(call);
        if (call.is("GET")) {
            if (call.size() > 1) {
                Map<String, Object> client = client(call.segId(1));
                if (client == null)
                    return Call.refused(-2, "client_not_found");
                List<Object> list = new ArrayList<>();
                list.add(Json.copy(client));
                return Call.ok("object", Json.copy(client), "list", list);
            }
            return Call.ok("list", search(call), "request", Json.copy(call.params));
        }
        if (!call.is("POST") && !call.is("DELETE"))
            return null;
        String action = call.action();
        long id = call.segId(1) > 0 ? call.segId(1) : call.lng("id", 0);
        if (call.is("DELETE") || action.equals("DELETE")) {
            Map<String, Object> removed = store.remove("clients", id);
            if (removed == null)
                return Call.refused(-2, "client_not_found");
            return Call.ok("message", "client_deleted", "id", id, "args", Json.obj("id", id));
        }
        Map<String, Object> data = call.data();
        Map<String, Object> client;
        if (id > 0 && !action.equals("ADD")) {
            Map<String, Object> existing = client(id);
            if (existing == null)
                return Call.refused(-2, "client_not_found");
            client = Json.copyObject(existing);
            // The balances are the back office's, not the till's.
            for (String key : new String[]{"credit_amount", "credit_fidelity_amount", "fidelity_points"})
                data.remove(key);
            client.putAll(data);
            client.put("id", id);
        } else {
            client = data;
            client.remove("id");
            client.remove("credit_amount");
            client.remove("credit_fidelity_amount");
            client.remove("fidelity_points");
        }
        Map<String, Object> stored = normalize(client);
        if (stored == null)
            return Call.refused(REFERENCE_ERROR, "client_reference_used");
        stored.put("date_update", Call.now());
        store.insert("clients", stored);
        return Call.ok("message", id > 0 ? "client_updated" : "client_added", "id", stored.get("id"),
                "object", Json.copy(stored), "args", Json.obj("id", stored.get("id")));
    }

    private List<Object> search(Call call) {
        String reference = call.str("reference").trim();
        String search = fold(call.str("search").trim());
        long category = call.lng("category", 0);
        long group = call.lng("id_group", 0);
        boolean paged = call.params.containsKey("limit_to") || call.params.containsKey("category");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> c : store.all("clients")) {
            if (!reference.isEmpty() && !reference.equals(Json.str(c, "reference")))
                continue;
            if (category == 3 ? Json.lng(c, "supplier", 0) != 1 : category > 0 && Json.lng(c, "category", 0) != category)
                continue;
            if (group > 0 && Json.lng(Json.object(c, "group"), "id", 0) != group)
                continue;
            if (paged && Json.lng(c, "archive", 0) != 0)
                continue;
            if (!search.isEmpty()) {
                boolean match = false;
                for (String key : new String[]{"firstname", "lastname", "society", "reference", "mail", "phone", "phone_2"})
                    match |= fold(Json.str(c, key)).contains(search);
                if (!match)
                    continue;
            }
            found.add(c);
        }
        if (paged) {
            found.sort(Comparator.comparing(c -> (Json.lng(c, "category", 0) == 1 ? Json.str(c, "lastname") : Json.str(c, "society")).toUpperCase(Locale.ROOT)));
        }
        int from = Math.max(0, call.integer("limit_from", 0));
        int count = call.integer("limit_to", 0);
        List<Object> list = new ArrayList<>();
        for (int i = count > 0 ? from : 0; i < found.size() && (count <= 0 || list.size() < count); i++)
            list.add(Json.copy(found.get(i)));
        return list;
    }

    /** Lower case without accents, as the till's own search compares. */
    static String fold(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** GET /clients/attributes/{id}: the client's values for each client attribute. */
    private Map<String, Object> attributeValues(Call call) {
        Map<String, Object> client = client(call.segId(2));
        if (client == null)
            return Call.refused(-2, "client_not_found");
        Map<String, Object> values = Json.object(client, "attributes");
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> attribute : store.all("client_attributes")) {
            String id = Json.str(attribute, "id");
            list.add(Json.obj("id", attribute.get("id"), "name", Json.str(attribute, "name"), "type", Json.str(attribute, "type"),
                    "archive", Json.lng(attribute, "archive", 0), "value", values == null ? "" : Json.str(values, id)));
        }
        return Call.ok("list", list);
    }

    // ------------------------------------------------------------------ cards and loyalty accounts

    /**
     * POST /client_accounts {reference}: the client holding this loyalty account reference, in a
     * one-item list. POST /client_accounts/sms/{id}: the loyalty SMS, noted as sent.
     */
    private Map<String, Object> clientAccounts(Call call) {
        if (!call.is("POST") && !call.is("GET"))
            return null;
        if (call.seg(1).equals("sms")) {
            Map<String, Object> client = client(call.segId(2));
            if (client == null)
                return Call.refused(-2, "client_not_found");
            if (Json.str(client, "phone").isEmpty() && Json.str(client, "phone_2").isEmpty())
                return Call.refused(-3, "client_without_phone");
            store.insert("sms", Json.obj("id_client", client.get("id"), "date", Call.now()));
            return Call.ok("message", "sms_sent");
        }
        String reference = call.str("reference").trim();
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> c : store.all("clients")) {
            if (!reference.isEmpty() && (reference.equals(Json.str(c, "reference")) || reference.equals(Json.str(c, "account_reference"))))
                list.add(Json.copy(c));
        }
        if (list.isEmpty())
            return Call.refused(-2, "client_not_found");
        return Call.ok("list", list, "object", list.get(0));
    }

    /** POST /client_cards {reference}: a new client behind a fresh loyalty card. */
    private Map<String, Object> clientCards(Call call) {
        if (!call.is("POST"))
            return null;
        String reference = call.str("reference").trim();
        if (reference.isEmpty())
            return Call.refused(REFERENCE_ERROR, "missing_reference");
        Map<String, Object> client = normalize(Json.obj("reference", reference, "category", 1L));
        if (client == null)
            return Call.refused(REFERENCE_ERROR, "client_reference_used");
        client.put("date_update", Call.now());
        store.insert("clients", client);
        return Call.ok("message", "client_added", "id", client.get("id"), "object", Json.copy(client));
    }

    // ------------------------------------------------------------------ addresses

    /**
     * GET /client_addresses/{idClient}: the client's addresses. POST with "action" ADD / UPDATE /
     * DELETE and {id, id_client, name, address, postal, city, country, comment, is_default,
     * professional}.
     */
    private Map<String, Object> addresses(Call call) {
        if (call.is("GET")) {
            long idClient = call.segId(1) > 0 ? call.segId(1) : call.lng("id_client", 0);
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> a : store.all("client_addresses")) {
                if (Json.lng(a, "id_client", 0) == idClient)
                    list.add(Json.copy(a));
            }
            return Call.ok("list", list);
        }
        if (!call.is("POST") && !call.is("DELETE"))
            return null;
        String action = call.action();
        long id = call.segId(1) > 0 ? call.segId(1) : call.lng("id", 0);
        if (call.is("DELETE") || action.equals("DELETE")) {
            if (store.remove("client_addresses", id) == null)
                return Call.refused(-2, "address_not_found");
            return Call.ok("message", "address_deleted", "id", id, "args", Json.obj("id", id));
        }
        Map<String, Object> address;
        if (id > 0 && !action.equals("ADD")) {
            Map<String, Object> existing = store.get("client_addresses", id);
            if (existing == null)
                return Call.refused(-2, "address_not_found");
            address = Json.copyObject(existing);
            address.putAll(call.data());
            address.put("id", id);
        } else {
            address = call.data();
            address.remove("id");
        }
        long idClient = Json.lng(address, "id_client", 0);
        if (client(idClient) == null)
            return Call.refused(-2, "client_not_found");
        for (String key : new String[]{"name", "address", "postal", "city", "country", "comment"}) {
            if (Json.isNull(address, key))
                address.put(key, "");
        }
        address.put("id_client", idClient);
        address.put("is_default", Json.lng(address, "is_default", 0));
        address.put("professional", Json.lng(address, "professional", 0));
        Map<String, Object> stored = store.insert("client_addresses", address);
        if (Json.lng(stored, "is_default", 0) == 1) {
            for (Map<String, Object> other : store.all("client_addresses")) {
                if (other != stored && Json.lng(other, "id_client", 0) == idClient)
                    other.put("is_default", 0L);
            }
        }
        return Call.ok("message", "address_saved", "id", stored.get("id"), "object", Json.copy(stored), "args", Json.obj("id", stored.get("id")));
    }

    // ------------------------------------------------------------------ balances

    /** Adds to the client account balance (negative to take from it) and records the move. */
    void moveBalance(Map<String, Object> client, double amount, String reason, Object idDocument, String date) {
        amount(client, "credit_amount", Json.num(client, "credit_amount", 0) + amount);
        store.insert("client_balance_moves", Json.obj("id_client", client.get("id"), "amount", amount, "reason", reason,
                "id_document", idDocument, "date", date));
    }

    /** Records what a client owes for a document paid on credit. */
    void addCredit(Map<String, Object> client, String type, Object idDocument, String nDocument, double total, String date) {
        store.insert("client_credits", Json.obj("id_client", client.get("id"), "type", type, "id_invoice", idDocument,
                "n_document", nDocument, "total", total, "paid", 0.0, "date", date,
                "credit_type_text", type.equals("orders") ? "Order" : "Invoice"));
    }

    /** Adds loyalty points and records them in the loyalty history. */
    void addPoints(Map<String, Object> client, double points, Object idTicket, String nDocument, String name, double quantity, String date) {
        double old = Json.num(client, "fidelity_points", 0);
        amount(client, "fidelity_points", old + points);
        store.insert("fidelity_history", Json.obj("id_client", client.get("id"), "id_ticket", String.valueOf(idTicket),
                "n_document", nDocument, "name", name, "quantity", String.valueOf(quantity),
                "points", String.valueOf(points), "old_points", String.valueOf(old),
                "new_points", Json.str(client, "fidelity_points"), "date", date));
    }

    /**
     * GET /account_statement/{id} {from_date, to_date}: what the client owes (a debt's total is
     * negative), split into invoices (nothing paid yet), partial invoices and orders, and all of it
     * in "list". POST with {ids, amount, payments}: settles the given lines, in order, for the amount.
     */
    private Map<String, Object> statement(Call call) {
        Map<String, Object> client = client(call.segId(1));
        if (client == null)
            return Call.refused(-2, "client_not_found");
        long idClient = Json.lng(client, "id", 0);
        if (call.is("POST")) {
            // The lines come as "12,13" (CreditRecyclerAdapter) or as an array.
            List<Object> ids = new ArrayList<>(Json.listOrEmpty(call.params.get("ids")));
            if (call.params.get("ids") instanceof String) {
                for (String idLine : call.str("ids").split(","))
                    if (!idLine.trim().isEmpty())
                        ids.add(idLine.trim());
            }
            // Without an amount every line is settled in full.
            double left = call.has("amount") ? Math.abs(Json.num(call.params, "amount", 0)) : Double.MAX_VALUE;
            for (Object idLine : ids) {
                Map<String, Object> credit = store.get("client_credits", (long) Json.num(idLine, 0));
                if (credit == null || Json.lng(credit, "id_client", 0) != idClient)
                    continue;
                double due = Json.num(credit, "total", 0) - Json.num(credit, "paid", 0);
                double paid = Math.min(due, left);
                credit.put("paid", Json.num(credit, "paid", 0) + paid);
                left -= paid;
            }
            store.insert("client_settlements", Json.obj("id_client", idClient, "ids", Json.copy(ids),
                    "amount", Json.num(call.params, "amount", 0), "payments", Json.copy(call.params.get("payments")),
                    "date", call.has("date") ? call.str("date") : Call.now(), "comment", call.str("comment")));
            return Call.ok("message", "statement_settled", "client", Json.copy(client));
        }
        if (!call.is("GET"))
            return null;
        List<Object> invoices = new ArrayList<>(), partial = new ArrayList<>(), orders = new ArrayList<>(), all = new ArrayList<>();
        for (Map<String, Object> credit : store.all("client_credits")) {
            if (Json.lng(credit, "id_client", 0) != idClient || !Sales.inRange(Json.str(credit, "date"), call.str("from_date"), call.str("to_date")))
                continue;
            double due = Json.num(credit, "total", 0) - Json.num(credit, "paid", 0);
            if (due <= 0.004)
                continue;
            Map<String, Object> line = Json.obj("id", String.valueOf(credit.get("id")), "id_invoice", credit.get("id_invoice"),
                    "n_document", Json.str(credit, "n_document"), "date", Json.str(credit, "date"),
                    "total", -Math.round(due * 100) / 100.0, "credit_type_text", Json.str(credit, "credit_type_text"));
            if (Json.str(credit, "type").equals("orders"))
                orders.add(line);
            else if (Json.num(credit, "paid", 0) > 0)
                partial.add(line);
            else
                invoices.add(line);
            all.add(line);
        }
        return Call.ok("list", all, "invoices", invoices, "partial_invoices", partial, "orders", orders,
                "client", Json.copy(client));
    }

    /**
     * GET /account_balance {reference_date}: the clients' account balances at that date;
     * /account_balance/{id}: one client's.
     */
    private Map<String, Object> balance(Call call) {
        if (!call.is("GET"))
            return null;
        String date = call.has("reference_date") ? call.str("reference_date") : Call.today();
        long only = call.segId(1);
        List<Object> list = new ArrayList<>();
        double total = 0;
        for (Map<String, Object> client : store.all("clients")) {
            long id = Json.lng(client, "id", 0);
            if (only > 0 && id != only)
                continue;
            double balance = Json.num(client, "credit_amount", 0);
            // Moves made after the date are taken back out.
            for (Map<String, Object> move : store.all("client_balance_moves")) {
                if (Json.lng(move, "id_client", 0) == id && !Sales.inRange(Json.str(move, "date"), "", date))
                    balance -= Json.num(move, "amount", 0);
            }
            if (only <= 0 && Math.abs(balance) < 0.005)
                continue;
            Map<String, Object> row = Json.obj("id", id, "firstname", Json.str(client, "firstname"),
                    "lastname", Json.str(client, "lastname"), "society", Json.str(client, "society"), "balance", null);
            amount(row, "balance", balance);
            list.add(row);
            total += balance;
        }
        Map<String, Object> reply = Call.ok("list", list, "reference_date", date, "total", null);
        amount(reply, "total", total);
        return reply;
    }

    /**
     * POST /advance_payments (AdvancePayment.toJSON): a deposit (or its cancellation, negative),
     * added to the client's account balance; replies the stored deposit and the client. GET
     * {id_client, limit}: the client's latest deposits.
     */
    private Map<String, Object> advancePayments(Call call) {
        if (call.is("GET")) {
            long idClient = call.lng("id_client", 0);
            int limit = call.integer("limit", 0);
            List<Object> list = new ArrayList<>();
            List<Map<String, Object>> all = store.all("advance_payments");
            for (int i = all.size() - 1; i >= 0 && (limit <= 0 || list.size() < limit); i--) {
                if (idClient <= 0 || Json.lng(all.get(i), "id_client", 0) == idClient)
                    list.add(Json.copy(all.get(i)));
            }
            return Call.ok("list", list);
        }
        if (!call.is("POST"))
            return null;
        Map<String, Object> client = client(call.lng("id_client", 0));
        if (client == null)
            return Call.refused(-2, "client_not_found");
        Map<String, Object> deposit = call.data();
        deposit.remove("id");
        double amount = Json.num(deposit, "amount", 0);
        amount(deposit, "amount", amount);
        if (!deposit.containsKey("id_cancelled"))
            deposit.put("id_cancelled", Json.NULL);
        if (Json.list(deposit, "payments") == null)
            deposit.put("payments", new ArrayList<>());
        if (Json.isNull(deposit, "service_date"))
            deposit.put("service_date", Call.today());
        if (Json.isNull(deposit, "date"))
            deposit.put("date", Call.now());
        Map<String, Object> stored = store.insert("advance_payments", deposit);
        moveBalance(client, amount, "advance_payment", stored.get("id"), Json.str(stored, "date"));
        return Call.ok("message", "advance_payment_added", "id", stored.get("id"), "object", Json.copy(stored), "client", Json.copy(client));
    }

    /** GET /fidelity_history {id_client, limit}: the loyalty points history, latest first. */
    private Map<String, Object> fidelityHistory(Call call) {
        if (!call.is("GET"))
            return null;
        long idClient = call.lng("id_client", 0);
        int limit = call.integer("limit", 0);
        List<Object> list = new ArrayList<>();
        List<Map<String, Object>> all = store.all("fidelity_history");
        for (int i = all.size() - 1; i >= 0 && (limit <= 0 || list.size() < limit); i--) {
            if (Json.lng(all.get(i), "id_client", 0) == idClient)
                list.add(Json.copy(all.get(i)));
        }
        return Call.ok("list", list);
    }

    /** GET /ticket_pictures {id_client}: the pictures attached to the client's documents. */
    private Map<String, Object> ticketPictures(Call call) {
        if (!call.is("GET"))
            return null;
        long idClient = call.lng("id_client", 0);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> picture : store.all("ticket_pictures")) {
            if (Json.lng(picture, "id_client", 0) == idClient)
                list.add(Json.copy(picture));
        }
        return Call.ok("list", list);
    }
}
