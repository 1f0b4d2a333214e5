// Stands in for the API server's storage: its tables kept in memory, seeded from seed.json beside this folder.
package com.zy.callrecord.apistub;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Tables of rows (maps), looked up by column; sessions and the verify codes that wait for use. */
public class ApiState {
    private final Map<String, List<Map<String, Object>>> tables;
    private final Map<String, String> sessions = new HashMap<>();
    final Map<String, String> verifyCodes = new HashMap<>();
    private long nextId = 1000;

    ApiState(Map<String, List<Map<String, Object>>> tables) {
        this.tables = tables;
    }

    static ApiState load(File seed) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(seed), StandardCharsets.UTF_8)) {
            return new ApiState(ApiStandIn.GSON.fromJson(in, new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType()));
        }
    }

    public synchronized List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Rows whose columns equal the given values, compared as text: where("users", "entId", id, "status", "NORMAL"). */
    List<Map<String, Object>> where(String table, Object... columnsAndValues) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            boolean match = true;
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                match &= String.valueOf(row.get((String) columnsAndValues[i])).equals(String.valueOf(columnsAndValues[i + 1]));
            }
            if (match) rows.add(row);
        }
        return rows;
    }

    Map<String, Object> find(String table, Object... columnsAndValues) {
        List<Map<String, Object>> rows = where(table, columnsAndValues);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Adds a row with a new id. */
    Map<String, Object> insert(String table, Object... columnsAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", String.valueOf(nextId++));
        for (int i = 0; i < columnsAndValues.length; i += 2) row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        table(table).add(row);
        return row;
    }

    String newSession(Map<String, Object> user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, String.valueOf(user.get("id")));
        return token;
    }

    Map<String, Object> userOfSession(String token) {
        String userId = token == null ? null : sessions.get(token);
        return userId == null ? null : find("users", "id", userId);
    }

    static long num(Object value) {
        try {
            return (long) Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
