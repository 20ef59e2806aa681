/*
 * The catalogue and settings side of the back-office stand-in: the data the full synchronization
 * downloads (taxes, tax groupings, rubrics, products, barcodes, menus and options, pictures, sale
 * and payment means, kitchen and order levels, note attributes, price periods, discounts,
 * operators, rooms, order filters...) and the edits the data screens post.
 *
 * Every table answers the same way: GET /{table} gives the whole "list" (the till wipes and
 * refills its tables from it, so last_check never trims it), GET /{table}/{id} gives "object" and
 * a one-item "list"; a POST with "action" ADD, UPDATE or DELETE (Synchronization.operateNewAPI),
 * a plain POST /{table}[/{id}] or a DELETE /{table}/{id} edits it and replies {code, message, id,
 * object, args}. Items are stored in the form the till reads them: what it posts is completed with
 * the defaults and read back with the references resolved (a rubric's tax grouping, the products
 * of a menu step, a product's barcodes).
 */
package backoffice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Catalog {

    /** Completes a posted item into its stored form; may refuse it with a reply. */
    interface Normalizer {
        Map<String, Object> normalize(Map<String, Object> item);
    }

    /** The stored item as the till reads it. */
    interface View {
        Map<String, Object> view(Map<String, Object> item);
    }

    private final Store store;

    Catalog(Store store) {
        this.store = store;
    }

    void register(Map<String, BackOfficeStandIn.Route> routes) {
        routes.put("taxes", c -> table(c, "taxes", 1, this::tax, Json::copyObject));
        routes.put("tax_groupings", this::taxGroupings);
        routes.put("rubrics", c -> table(c, "rubrics", 1, this::rubric, this::rubricView));
        routes.put("products", this::products);
        routes.put("products_ref", c -> c.is("GET") ? table(c, "products", 1, this::product, this::productView) : null);
        routes.put("barcodes", c -> table(c, "barcodes", 1, this::barcode, Json::copyObject));
        routes.put("product_categories", c -> table(c, "product_categories", 1, this::category, this::categoryView));
        routes.put("product_galleries", c -> table(c, "product_galleries", 1, Catalog::same, Json::copyObject));
        routes.put("sale_methods", c -> table(c, "sale_methods", 1, this::saleMethod, Json::copyObject));
        routes.put("payment_means", c -> table(c, "payment_means", 1, this::paymentMean, Json::copyObject));
        routes.put("kitchen_levels", c -> table(c, "kitchen_levels", 1, this::kitchenLevel, Json::copyObject));
        routes.put("order_levels", c -> table(c, "order_levels", 1, this::orderLevel, Json::copyObject));
        routes.put("time_slots", c -> table(c, "time_slots", 1, this::timeSlot, Json::copyObject));
        routes.put("attributes", c -> table(c, "attributes", 1, this::attribute, Json::copyObject));
        routes.put("client_attributes", c -> table(c, "client_attributes", 1, this::clientAttribute, Json::copyObject));
        routes.put("price_periods", c -> table(c, "price_periods", 1, this::named, Json::copyObject));
        routes.put("discounts", this::discounts);
        routes.put("user_logs", this::userLogs);
        routes.put("rooms", this::rooms);
        routes.put("custom_filters", c -> c.seg(1).equals("settings") ? customFilters(c) : null);
        routes.put("kitchen_screens", c -> table(c, "kitchen_screens", 1, this::named, Json::copyObject));
        routes.put("booking_settings", c -> c.seg(1).equals("services") ? table(c, "booking_services", 2, this::named, Json::copyObject) : null);
        routes.put("pms_configuration", c -> table(c, "pms_configuration", 1, this::named, Json::copyObject));
        routes.put("accountant", c -> c.seg(1).equals("banks") && c.is("GET") ? banks() : null);
        routes.put("assets", this::assets);
        routes.put("catalog", this::catalogLookup);
    }

    // ------------------------------------------------------------------ the generic table

    static Map<String, Object> same(Map<String, Object> item) {
        return item;
    }

    /**
     * GET, edits and deletes of one table whose id, if any, is the path segment idSeg.
     */
    Map<String, Object> table(Call call, String table, int idSeg, Normalizer normalizer, View view) {
        long pathId = call.segId(idSeg);
        if (call.size() > idSeg + 1 || (call.size() > idSeg && pathId <= 0 && !call.seg(idSeg).equals("0")))
            return null;
        if (call.is("GET")) {
            if (pathId > 0) {
                Map<String, Object> item = store.get(table, pathId);
                if (item == null)
                    return Call.refused(-2, "not_found");
                Map<String, Object> shown = view.view(item);
                List<Object> list = new ArrayList<>();
                list.add(shown);
                return Call.ok("object", shown, "list", list);
            }
            return Call.ok("list", list(table, view));
        }
        if (call.is("DELETE"))
            return delete(table, pathId > 0 ? pathId : call.lng("id", 0), call, view);
        if (!call.is("POST"))
            return null;
        String action = call.action();
        long id = pathId > 0 ? pathId : call.lng("id", 0);
        if (action.equals("DELETE"))
            return delete(table, id, call, view);
        if (action.equals("GET"))
            return Call.ok("list", list(table, view));
        if (action.equals("UPDATE") || (action.isEmpty() && id > 0)) {
            Map<String, Object> existing = store.get(table, id);
            if (existing == null)
                return Call.refused(-2, "not_found");
            Map<String, Object> merged = Json.copyObject(existing);
            merged.putAll(call.data());
            merged.put("id", id);
            return saved(table, normalizer.normalize(merged), call, view, "updated");
        }
        Map<String, Object> data = call.data();
        data.remove("id");
        return saved(table, normalizer.normalize(data), call, view, "added");
    }

    private Map<String, Object> saved(String table, Map<String, Object> item, Call call, View view, String message) {
        if (item.containsKey("code") && item.containsKey("message") && !item.containsKey("id"))
            return item; // refused by the normalizer
        Map<String, Object> stored = store.insert(table, item);
        Map<String, Object> args = call.data();
        args.put("id", stored.get("id"));
        return Call.ok("message", message, "id", stored.get("id"), "object", view.view(stored), "args", args);
    }

    private Map<String, Object> delete(String table, long id, Call call, View view) {
        Map<String, Object> removed = store.remove(table, id);
        if (removed == null)
            return Call.refused(-2, "not_found");
        Map<String, Object> args = call.data();
        args.put("id", id);
        return Call.ok("message", "deleted", "id", id, "object", view.view(removed), "args", args);
    }

    List<Object> list(String table, View view) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> item : store.all(table))
            list.add(view.view(item));
        return list;
    }

    private static void def(Map<String, Object> item, String key, Object value) {
        if (!item.containsKey(key) || item.get(key) == Json.NULL)
            item.put(key, value);
    }

    private static void asLong(Map<String, Object> item, String key, long fallback) {
        item.put(key, Json.lng(item, key, fallback));
    }

    /** Numbers the till reads with getString and parses: kept as text ("5.5"). */
    private static void asText(Map<String, Object> item, String key, double fallback) {
        double d = Json.num(item, key, fallback);
        item.put(key, d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d));
    }

    Map<String, Object> named(Map<String, Object> item) {
        def(item, "name", "");
        asLong(item, "archive", 0);
        return item;
    }

    // ------------------------------------------------------------------ taxes

    private Map<String, Object> tax(Map<String, Object> item) {
        def(item, "name", "");
        asText(item, "percent", 0);
        return item;
    }

    private Map<String, Object> taxGrouping(Map<String, Object> item) {
        def(item, "name", "");
        asLong(item, "id_tax_1", 0);
        asLong(item, "id_tax_2", 0);
        asLong(item, "id_tax_additional", 0);
        asText(item, "percent_tax_1", 100);
        asText(item, "percent_tax_2", 0);
        asLong(item, "archive", 0);
        return item;
    }

    /** The list also carries the grouping applied to processing fees, under its preference key. */
    private Map<String, Object> taxGroupings(Call call) {
        Map<String, Object> reply = table(call, "tax_groupings", 1, this::taxGrouping, Json::copyObject);
        if (reply != null && call.is("GET"))
            reply.put("TAX_GROUPING_PROCESSING_FEES", (long) Json.num(store.setting("TAX_GROUPING_PROCESSING_FEES"), 0));
        return reply;
    }

    /** A grouping by id, or an empty one (the till's "no grouping" has the id 0). */
    private Map<String, Object> taxGroupingOf(long id) {
        Map<String, Object> grouping = store.get("tax_groupings", id);
        if (grouping != null)
            return Json.copyObject(grouping);
        return taxGrouping(Json.obj("id", id, "name", ""));
    }

    // ------------------------------------------------------------------ rubrics

    private Map<String, Object> rubric(Map<String, Object> item) {
        Map<String, Object> grouping = Json.object(item, "tax_grouping");
        if (grouping != null)
            item.put("id_tax_grouping", Json.lng(grouping, "id", 0));
        item.remove("tax_grouping");
        asLong(item, "id_tax_grouping", 0);
        def(item, "name", "");
        def(item, "order_name", Json.str(item, "name"));
        def(item, "color", "#FFFFFF");
        asLong(item, "decimals", 0);
        asLong(item, "id_kitchen_level", 0);
        asLong(item, "excluded", 0);
        asLong(item, "id_parent", 0);
        asLong(item, "archive", 0);
        if (Json.list(item, "tax_groupings") == null)
            item.put("tax_groupings", new ArrayList<>());
        // The sub-rubrics sent with a rubric take it as their parent.
        List<Object> childs = Json.list(item, "childs");
        item.remove("childs");
        if (childs != null) {
            long id = Json.lng(item, "id", 0);
            if (id <= 0) {
                id = store.nextId("rubrics");
                item.put("id", id);
            }
            Set<Long> ids = new HashSet<>();
            for (Object child : childs)
                ids.add((long) Json.num(child, 0));
            for (Map<String, Object> rubric : store.all("rubrics")) {
                long rid = Json.lng(rubric, "id", 0);
                if (ids.contains(rid))
                    rubric.put("id_parent", id);
                else if (Json.lng(rubric, "id_parent", 0) == id)
                    rubric.put("id_parent", 0L);
            }
        }
        return item;
    }

    private Map<String, Object> rubricView(Map<String, Object> item) {
        Map<String, Object> view = Json.copyObject(item);
        view.put("tax_grouping", taxGroupingOf(Json.lng(item, "id_tax_grouping", 0)));
        return view;
    }

    // ------------------------------------------------------------------ products

    /**
     * A product as EditProductActivity posts it: numbers may come as text, prices without a price
     * are dropped, "barcodes" (references) replace the product's barcodes, and the "categories" of
     * a menu (type 2) are its steps, stored as product categories of type 2.
     */
    private Map<String, Object> product(Map<String, Object> item) {
        long id = Json.lng(item, "id", 0);
        if (id <= 0) {
            id = store.nextId("products");
            item.put("id", id);
        }
        def(item, "name", "");
        def(item, "short_name", Json.str(item, "name"));
        def(item, "order_name", Json.str(item, "short_name"));
        Map<String, Object> rubric = Json.object(item, "rubric");
        long idRubric = rubric != null ? Json.lng(rubric, "id", 0) : Json.lng(item, "id_rubric", 0);
        item.put("rubric", Json.obj("id", idRubric));
        item.remove("id_rubric");
        for (String key : new String[]{"archive", "free_price", "prestation_quantity", "prestation_display", "minimum_stock",
                "product_type", "optional_selection", "blocked", "account_id", "id_kitchen_level", "expiration"})
            asLong(item, key, 0);
        def(item, "external_id", "");
        def(item, "kitchen_suffix", "");
        asText(item, "points", 0);
        asText(item, "fidelity_points", 0);

        List<Object> prices = new ArrayList<>();
        List<Object> posted = Json.list(item, "prices");
        if (posted != null) {
            for (Object p : posted) {
                Map<String, Object> price = Json.asObject(p);
                if (price == null || Json.isNull(price, "price") || Json.str(price, "price").isEmpty())
                    continue;
                Map<String, Object> stored = Json.obj("price", null, "id_sale_method", Json.lng(price, "id_sale_method", 0),
                        "id_price_period", Json.lng(price, "id_price_period", 0),
                        "id_tax_grouping", Json.isNull(price, "id_tax_grouping") ? Json.NULL : Json.lng(price, "id_tax_grouping", 0),
                        "for_sale", Json.lng(price, "for_sale", 1));
                asText(stored, "price", Json.num(price, "price", 0));
                prices.add(stored);
            }
        }
        item.put("prices", prices);

        List<Object> categories = new ArrayList<>();
        List<Object> postedCategories = Json.list(item, "categories");
        if (postedCategories != null) {
            if (Json.lng(item, "product_type", 0) == 2) {
                // Steps sent whole (with their details) are new; a bare {id} keeps an existing one.
                List<Object> steps = new ArrayList<>();
                for (Object c : postedCategories) {
                    Map<String, Object> step = Json.copyObject(Json.asObject(c));
                    if (step == null)
                        continue;
                    long idStep = Json.lng(step, "id", 0);
                    if (idStep > 0 && !step.containsKey("details") && store.has("product_categories", idStep)) {
                        categories.add(Json.obj("id", idStep));
                        steps.add(idStep);
                        continue;
                    }
                    step.remove("id");
                    step.put("type", 2L);
                    Map<String, Object> stored = store.insert("product_categories", category(step));
                    categories.add(Json.obj("id", stored.get("id")));
                    steps.add(stored.get("id"));
                }
                // The steps the menu no longer has go.
                Map<String, Object> previous = store.get("products", id);
                if (previous != null) {
                    for (Object old : Json.listOrEmpty(previous.get("menu_steps"))) {
                        long idOld = (long) Json.num(old, 0);
                        if (!steps.contains(idOld))
                            store.remove("product_categories", idOld);
                    }
                }
                item.put("menu_steps", steps);
            } else {
                for (Object c : postedCategories) {
                    Map<String, Object> category = Json.asObject(c);
                    if (category != null && Json.lng(category, "id", 0) > 0)
                        categories.add(Json.obj("id", Json.lng(category, "id", 0)));
                }
            }
        }
        item.put("categories", categories);

        List<Object> barcodes = Json.list(item, "barcodes");
        item.remove("barcodes");
        if (barcodes != null) {
            final long idProduct = id;
            store.removeIf("barcodes", b -> Json.lng(b, "id_product", 0) == idProduct);
            for (Object reference : barcodes) {
                String text = reference instanceof Map ? Json.str(Json.asObject(reference), "barcode") : String.valueOf(reference);
                if (!text.isEmpty())
                    store.insert("barcodes", Json.obj("barcode", text, "id_product", idProduct, "variations", new ArrayList<>()));
            }
        }
        // A picture link posted with the product becomes its gallery picture.
        if (item.containsKey("image_link") && !Json.str(item, "image_link").isEmpty()) {
            final long idProduct = id;
            store.removeIf("product_galleries", g -> Json.lng(g, "id_product", 0) == idProduct);
            store.insert("product_galleries", Json.obj("id_product", idProduct, "image_link", Json.str(item, "image_link")));
        }
        return item;
    }

    /** The whole product list also carries the sale methods (the till takes them from here). */
    private Map<String, Object> products(Call call) {
        boolean deleting = call.is("DELETE") || (call.is("POST") && call.action().equals("DELETE"));
        long idDeleted = call.segId(1) > 0 ? call.segId(1) : call.lng("id", 0);
        Map<String, Object> deleted = deleting ? store.get("products", idDeleted) : null;
        Map<String, Object> reply = table(call, "products", 1, this::product, this::productView);
        if (deleted != null && Json.lng(reply, "code", 0) > 0) {
            // Its barcodes, pictures and menu steps go with it.
            store.removeIf("barcodes", b -> Json.lng(b, "id_product", 0) == idDeleted);
            store.removeIf("product_galleries", g -> Json.lng(g, "id_product", 0) == idDeleted);
            for (Object step : Json.listOrEmpty(deleted.get("menu_steps")))
                store.remove("product_categories", (long) Json.num(step, 0));
        }
        if (reply != null && call.is("GET") && call.size() == 1)
            reply.put("sale_methods", list("sale_methods", Json::copyObject));
        return reply;
    }

    private Map<String, Object> productView(Map<String, Object> item) {
        Map<String, Object> view = Json.copyObject(item);
        view.remove("menu_steps");
        long idRubric = Json.lng(Json.object(item, "rubric"), "id", 0);
        Map<String, Object> rubric = store.get("rubrics", idRubric);
        view.put("rubric", Json.obj("id", idRubric, "name", rubric == null ? "" : Json.str(rubric, "name")));
        long id = Json.lng(item, "id", 0);
        List<Object> barcodes = new ArrayList<>();
        for (Map<String, Object> barcode : store.all("barcodes")) {
            if (Json.lng(barcode, "id_product", 0) == id)
                barcodes.add(Json.copy(barcode));
        }
        view.put("barcode_variations", barcodes);
        return view;
    }

    private Map<String, Object> barcode(Map<String, Object> item) {
        def(item, "barcode", "");
        asLong(item, "id_product", 0);
        if (Json.list(item, "variations") == null)
            item.put("variations", new ArrayList<>());
        return item;
    }

    /** A menu step (type 2) or an option list (type 1): {product: {id}, price, id_tax_grouping} details. */
    private Map<String, Object> category(Map<String, Object> item) {
        def(item, "name", "");
        asLong(item, "type", 1);
        asLong(item, "max_quantity", 1);
        asLong(item, "compulsory", 0);
        asLong(item, "automatic", 0);
        asLong(item, "id_kitchen_level", 0);
        List<Object> details = new ArrayList<>();
        for (Object d : Json.listOrEmpty(item.get("details"))) {
            Map<String, Object> detail = Json.asObject(d);
            if (detail == null)
                continue;
            long idProduct = Json.lng(Json.object(detail, "product"), "id", Json.lng(detail, "id_product", 0));
            details.add(Json.obj("product", Json.obj("id", idProduct), "price", Json.num(detail, "price", 0),
                    "id_tax_grouping", Json.isNull(detail, "id_tax_grouping") ? Json.NULL : Json.lng(detail, "id_tax_grouping", 0)));
        }
        item.put("details", details);
        return item;
    }

    /** The details carry the whole product, which the till stores again for an option list. */
    private Map<String, Object> categoryView(Map<String, Object> item) {
        Map<String, Object> view = Json.copyObject(item);
        for (Object d : Json.listOrEmpty(view.get("details"))) {
            Map<String, Object> detail = Json.asObject(d);
            long idProduct = Json.lng(Json.object(detail, "product"), "id", 0);
            Map<String, Object> product = store.get("products", idProduct);
            if (product != null)
                detail.put("product", productView(product));
        }
        return view;
    }

    // ------------------------------------------------------------------ other settings

    private Map<String, Object> saleMethod(Map<String, Object> item) {
        def(item, "name", "");
        def(item, "color", Json.NULL);
        asLong(item, "id_keyboard_attribute", 0);
        asLong(item, "kitchen_level", 0);
        asLong(item, "enable_delivery", 0);
        asLong(item, "enable_closing_day", 0);
        asLong(item, "enable_billing", 1);
        asLong(item, "enable_order", 0);
        asLong(item, "archive", 0);
        return item;
    }

    private Map<String, Object> paymentMean(Map<String, Object> item) {
        def(item, "name", "");
        item.put("rate_currency", Json.num(item, "rate_currency", 1));
        asLong(item, "cash_drawer", 0);
        if (Json.list(item, "values") == null)
            item.put("values", new ArrayList<>());
        asLong(item, "archive", 0);
        return item;
    }

    private Map<String, Object> kitchenLevel(Map<String, Object> item) {
        def(item, "name", "");
        def(item, "color", "#FFFFFF");
        asLong(item, "position", store.all("kitchen_levels").size());
        return item;
    }

    private Map<String, Object> orderLevel(Map<String, Object> item) {
        def(item, "name", "");
        def(item, "color", "#FFFFFF");
        asLong(item, "active", 1);
        return item;
    }

    private Map<String, Object> timeSlot(Map<String, Object> item) {
        def(item, "name", "");
        def(item, "start_hour", "00:00:00");
        def(item, "end_hour", "23:59:59");
        return item;
    }

    private Map<String, Object> attribute(Map<String, Object> item) {
        named(item);
        asLong(item, "is_average", 0);
        asLong(item, "is_numeric", 0);
        asLong(item, "is_compulsory", 0);
        if (Json.list(item, "sale_methods") == null)
            item.put("sale_methods", new ArrayList<>());
        return item;
    }

    private Map<String, Object> clientAttribute(Map<String, Object> item) {
        named(item);
        def(item, "type", "text");
        return item;
    }

    /** GET {is_active: 1} keeps the discounts running today. */
    private Map<String, Object> discounts(Call call) {
        Map<String, Object> reply = table(call, "discounts", 1, this::named, Json::copyObject);
        if (reply != null && call.is("GET") && call.size() == 1 && call.lng("is_active", 0) == 1) {
            String today = Call.today();
            List<Object> active = new ArrayList<>();
            for (Object d : Json.list(reply, "list")) {
                Map<String, Object> discount = Json.asObject(d);
                String start = Json.str(discount, "date_start");
                String end = Json.str(discount, "date_end");
                if (Json.lng(discount, "archive", 0) == 0 && (start.isEmpty() || start.compareTo(today) <= 0)
                        && (end.isEmpty() || end.substring(0, Math.min(10, end.length())).compareTo(today) >= 0))
                    active.add(discount);
            }
            reply.put("list", active);
        }
        return reply;
    }

    /** The operators, with the profiles and their permissions. */
    private Map<String, Object> userLogs(Call call) {
        Map<String, Object> reply = table(call, "user_logs", 1, this::userLog, Json::copyObject);
        if (reply != null && call.is("GET") && call.size() == 1)
            reply.put("profiles", list("profiles", Json::copyObject));
        return reply;
    }

    private Map<String, Object> userLog(Map<String, Object> item) {
        def(item, "firstname", "");
        def(item, "lastname", "");
        def(item, "code", "");
        def(item, "reference", Json.NULL);
        asLong(item, "id_profile", 0);
        asLong(item, "archive", 0);
        return item;
    }

    /** The room plans; GET {code} gives the rooms shared under that code (another account's import). */
    private Map<String, Object> rooms(Call call) {
        if (call.is("GET") && call.size() == 1 && call.has("code")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> room : store.all("rooms")) {
                if (call.str("code").equalsIgnoreCase(Json.str(room, "code")))
                    list.add(Json.copy(room));
            }
            return Call.ok("list", list);
        }
        return table(call, "rooms", 1, this::named, Json::copyObject);
    }

    /** /custom_filters/settings[/{id}]: the saved order filters; id 0 lists them all. */
    private Map<String, Object> customFilters(Call call) {
        if (call.is("GET") && call.segId(2) == 0)
            return Call.ok("list", list("custom_filters", Json::copyObject));
        return table(call, "custom_filters", 2, Catalog::same, Json::copyObject);
    }

    /** The accounting banks, sent whole ({list:[{id, name}]}). */
    private Map<String, Object> banks() {
        Object banks = store.setting("accountant_banks");
        return Call.ok("list", banks == null ? new ArrayList<>() : Json.copy(banks));
    }

    // ------------------------------------------------------------------ assets (gift cards, credit notes)

    /**
     * GET /assets/settings: the asset settings object. GET /assets {reference[, type][, set_used]}:
     * the asset with that reference, marked used with set_used; GET {type, filter}: the assets of
     * a type. POST /assets {reference, amount[, type, expiration]}: a new asset.
     */
    private Map<String, Object> assets(Call call) {
        if (call.seg(1).equals("settings")) {
            Object settings = store.setting("asset_settings");
            return Call.ok("object", settings == null ? Json.obj() : Json.copy(settings));
        }
        if (call.is("GET") && call.size() == 1) {
            String reference = call.has("reference") ? java.net.URLDecoder.decode(call.str("reference"), java.nio.charset.StandardCharsets.UTF_8) : null;
            long type = call.lng("type", 0);
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> asset : store.all("assets")) {
                if (reference != null && !reference.equals(Json.str(asset, "reference")))
                    continue;
                if (type > 0 && Json.lng(asset, "type", 0) != type)
                    continue;
                if (reference != null && call.lng("set_used", 0) == 1) {
                    if (Json.lng(asset, "used", 0) == 1)
                        return Call.refused(-5, "asset_already_used");
                    asset.put("used", 1L);
                    asset.put("date_used", Call.now());
                }
                list.add(Json.copy(asset));
            }
            return Call.ok("list", list);
        }
        if (call.is("POST") && call.size() == 1 && call.action().isEmpty()) {
            String reference = call.str("reference");
            if (reference.isEmpty())
                return Call.refused(-3, "missing_reference");
            for (Map<String, Object> asset : store.all("assets")) {
                if (reference.equals(Json.str(asset, "reference")))
                    return Call.refused(-4, "asset_reference_used");
            }
            Map<String, Object> asset = call.data();
            asset.remove("id");
            asText(asset, "amount", 0);
            asLong(asset, "type", 1);
            asLong(asset, "used", 0);
            def(asset, "expiration", "");
            asset.put("date", Call.now());
            Map<String, Object> stored = store.insert("assets", asset);
            return Call.ok("message", "added", "id", stored.get("id"), "object", Json.copy(stored));
        }
        return table(call, "assets", 1, Catalog::same, Json::copyObject);
    }

    /** GET /catalog {barcode}: a product known under this barcode, as a model for a new product. */
    private Map<String, Object> catalogLookup(Call call) {
        if (!call.is("GET"))
            return null;
        String barcode = call.has("barcode") ? call.str("barcode") : call.str("reference");
        for (Map<String, Object> b : store.all("barcodes")) {
            if (!barcode.isEmpty() && barcode.equals(Json.str(b, "barcode"))) {
                Map<String, Object> product = store.get("products", Json.lng(b, "id_product", 0));
                if (product != null) {
                    String image = "";
                    for (Map<String, Object> g : store.all("product_galleries")) {
                        if (Json.lng(g, "id_product", 0) == Json.lng(product, "id", 0))
                            image = Json.str(g, "image_link");
                    }
                    return Call.ok("object", Json.obj("name", Json.str(product, "name"), "short_name", Json.str(product, "short_name"),
                            "image", image, "url_path", image));
                }
            }
        }
        return Call.refused(0, "not_found");
    }
}
