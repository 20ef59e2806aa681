/*
 * What the back-office stand-in knows, kept in memory: named tables of JSON objects keyed by their
 * "id" (points_of_sale, devices, products, clients, tickets, orders...), the sign-in accounts keyed
 * by mail, and free settings (single objects such as the asset settings). It starts from the seed
 * file (format in BackOfficeStandIn) and lives as long as the server. Not thread-safe by itself:
 * the server handles one request at a time under the store's lock.
 */
package backoffice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {

    /** New ids start above this, so that a real id is never mistaken for a local or sentinel one. */
    private static final long FIRST_ID = 1000;

    private final Map<String, LinkedHashMap<Long, Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, Long> lastIds = new HashMap<>();
    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    private final Map<String, Object> settings = new LinkedHashMap<>();

    /**
     * Loads a parsed seed: "accounts" [{mail, password, account}], "tables" {name: [item]} and
     * "settings" {key: value}.
     */
    public void load(Map<String, Object> seed) {
        List<Object> seedAccounts = Json.list(seed, "accounts");
        if (seedAccounts != null) {
            for (Object a : seedAccounts) {
                Map<String, Object> account = Json.asObject(a);
                if (account != null && !Json.str(account, "mail").isEmpty())
                    accounts.put(key(Json.str(account, "mail")), Json.copyObject(account));
            }
        }
        Map<String, Object> seedTables = Json.object(seed, "tables");
        if (seedTables != null) {
            for (Map.Entry<String, Object> table : seedTables.entrySet()) {
                List<Object> items = Json.asList(table.getValue());
                table(table.getKey());
                if (items == null)
                    continue;
                for (Object item : items) {
                    Map<String, Object> row = Json.asObject(item);
                    if (row != null)
                        insert(table.getKey(), Json.copyObject(row));
                }
            }
        }
        Map<String, Object> seedSettings = Json.object(seed, "settings");
        if (seedSettings != null)
            settings.putAll(Json.copyObject(seedSettings));
    }

    // ------------------------------------------------------------------ tables

    private LinkedHashMap<Long, Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, n -> new LinkedHashMap<>());
    }

    /** The stored rows, in insertion order (the rows themselves, not copies). */
    public List<Map<String, Object>> all(String table) {
        return new ArrayList<>(table(table).values());
    }

    /** The stored row, or null. */
    public Map<String, Object> get(String table, long id) {
        return table(table).get(id);
    }

    public boolean has(String table, long id) {
        return table(table).containsKey(id);
    }

    public long nextId(String table) {
        long id = Math.max(lastIds.getOrDefault(table, FIRST_ID), FIRST_ID) + 1;
        lastIds.put(table, id);
        return id;
    }

    /**
     * Stores the row under its "id", or under a new id when it has none above 0 (the id is then
     * written into the row). Returns the stored row.
     */
    public Map<String, Object> insert(String table, Map<String, Object> row) {
        long id = Json.lng(row, "id", 0);
        if (id <= 0) {
            id = nextId(table);
            row.put("id", id);
        } else if (id > lastIds.getOrDefault(table, FIRST_ID)) {
            lastIds.put(table, id);
        }
        table(table).put(id, row);
        return row;
    }

    public Map<String, Object> remove(String table, long id) {
        return table(table).remove(id);
    }

    /** Removes every row of the table for which the test holds; returns how many went. */
    public int removeIf(String table, java.util.function.Predicate<Map<String, Object>> test) {
        int before = table(table).size();
        table(table).values().removeIf(test);
        return before - table(table).size();
    }

    // ------------------------------------------------------------------ accounts

    private static String key(String mail) {
        return mail.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /** {mail, password, account} or null. */
    public Map<String, Object> account(String mail) {
        return mail == null ? null : accounts.get(key(mail));
    }

    public void putAccount(Map<String, Object> account) {
        accounts.put(key(Json.str(account, "mail")), account);
    }

    // ------------------------------------------------------------------ settings

    public Object setting(String key) {
        return settings.get(key);
    }

    public void setting(String key, Object value) {
        settings.put(key, value);
    }
}
