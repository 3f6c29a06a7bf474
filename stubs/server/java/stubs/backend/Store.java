package stubs.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** What the stand-in back end keeps: named tables of records (field name to value), emptied at each start. */
public class Store {
    private static final Map<String, List<Map<String, String>>> tables = new ConcurrentHashMap<>();

    public static void reset() {
        tables.clear();
    }

    public static List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> java.util.Collections.synchronizedList(new ArrayList<>()));
    }

    /** Adds a record given as alternating field names and values; returns it. */
    public static Map<String, String> add(String table, String... fieldsAndValues) {
        Map<String, String> record = new LinkedHashMap<>();
        for (int i = 0; i + 1 < fieldsAndValues.length; i += 2) {
            record.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        table(table).add(record);
        return record;
    }

    /** The records of a table whose field has the value. */
    public static List<Map<String, String>> where(String table, String field, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (table(table)) {
            for (Map<String, String> r : table(table)) {
                if (value.equals(r.get(field))) found.add(r);
            }
        }
        return found;
    }
}
