/*
 * Rewrites SQL written for SQLite so PostgreSQL accepts it, by wrapping JDBC connections in
 * dynamic proxies. The connection proxy translates the SQL argument of prepare and execute calls,
 * and wraps each Statement from createStatement in the same kind of proxy so its execute and
 * addBatch calls are translated too. translate rewrites datetime, MAX and MIN calls first, then
 * widens INTEGER in CREATE TABLE, then turns INSERT OR IGNORE or REPLACE into ON CONFLICT forms.
 */
package com.valratro.VillagerTradeManager.database;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Turns the SQLite forms in the plug-in's statements into PostgreSQL ones. The PostgreSQL provider
 * hands out connections that translate every statement they prepare or execute.
 */
final class PostgreSQLDialect {

    /**
     * Methods whose first String argument is SQL text; calls to any other method pass through
     * untouched.
     */
    private static final Set<String> SQL_METHODS = Set.of(
        "prepareStatement", "prepareCall", "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");
    /**
     * Groups: 1 the INSERT keyword, 2 IGNORE or REPLACE, 3 the INTO clause with its column list, 4
     * the table name, 5 the bare column list.
     */
    private static final Pattern INSERT_OR = Pattern.compile(
        "^(\\s*INSERT)\\s+OR\\s+(IGNORE|REPLACE)(\\s+INTO\\s+(\\w+)\\s*\\(([^)]*)\\))", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE_TABLE = Pattern.compile("^\\s*CREATE\\s+TABLE", Pattern.CASE_INSENSITIVE);
    private static final Pattern INTEGER = Pattern.compile("\\bINTEGER\\b", Pattern.CASE_INSENSITIVE);
    /**
     * The match ends just after the opening parenthesis, where the argument scan in
     * translateFunctions begins.
     */
    private static final Pattern FUNCTION = Pattern.compile("\\b(datetime|MAX|MIN)\\s*\\(", Pattern.CASE_INSENSITIVE);

    private PostgreSQLDialect() {
    }

    /**
     * Wraps a connection so that its statements, and those of the statements it creates, are
     * translated before they reach PostgreSQL.
     */
    static Connection wrap(Connection connection) {
        return proxy(Connection.class, connection);
    }

    private static <T> T proxy(Class<T> type, T target) {
        return type.cast(Proxy.newProxyInstance(PostgreSQLDialect.class.getClassLoader(), new Class<?>[] {type},
            (self, method, args) -> {
                Object result = invoke(target, method, args);
                // Only createStatement results are wrapped; a PreparedStatement needs no wrapper,
                // because its SQL was already translated when it was prepared.
                return method.getName().equals("createStatement") ? proxy(Statement.class, (Statement) result) : result;
            }));
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        // The args array is changed in place, e.g. executeQuery(sql) runs with the translated
        // text, while setAutoCommit(false) is passed on as given.
        if (args != null && args.length > 0 && args[0] instanceof String sql && SQL_METHODS.contains(method.getName())) {
            args[0] = translate(sql);
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Reflection wraps what the target throws, so the cause is rethrown and callers see
            // the original SQLException.
            throw e.getCause();
        }
    }

    /**
     * INSERT OR IGNORE / INSERT OR REPLACE become inserts with ON CONFLICT, datetime('now', x)
     * becomes CURRENT_TIMESTAMP plus an interval, two-argument MAX / MIN become GREATEST / LEAST,
     * and INTEGER columns of a new table become BIGINT (they hold millisecond times).
     */
    static String translate(String sql) {
        String translated = translateFunctions(sql);
        if (CREATE_TABLE.matcher(translated).lookingAt()) {
            // Applies to the whole statement, e.g. "CREATE TABLE t (id INTEGER, ts INTEGER)"
            // becomes "CREATE TABLE t (id BIGINT, ts BIGINT)".
            translated = INTEGER.matcher(translated).replaceAll("BIGINT");
        }
        Matcher insert = INSERT_OR.matcher(translated);
        if (!insert.lookingAt()) {
            return translated;
        }
        // Drops "OR IGNORE" or "OR REPLACE" and trims trailing spaces and semicolons so a clause
        // can be appended: "INSERT OR IGNORE INTO prices (id, price) VALUES (?, ?);" becomes
        // "INSERT INTO prices (id, price) VALUES (?, ?) ON CONFLICT DO NOTHING".
        String plain = (insert.group(1) + insert.group(3) + translated.substring(insert.end())).replaceFirst("[\\s;]+$", "");
        if (insert.group(2).equalsIgnoreCase("IGNORE")) {
            return plain + " ON CONFLICT DO NOTHING";
        }
        String updates = Arrays.stream(insert.group(5).split(","))
            .map(String::trim)
            .map(column -> column + " = EXCLUDED." + column)
            .collect(Collectors.joining(", "));
        // Every listed column, the key included, is overwritten from EXCLUDED, and the conflict
        // target is the table's "<table>_pkey" constraint, the name PostgreSQL gives a primary key
        // by default; prices with (id, price) gives "ON CONFLICT ON CONSTRAINT prices_pkey DO
        // UPDATE SET id = EXCLUDED.id, price = EXCLUDED.price".
        return plain + " ON CONFLICT ON CONSTRAINT " + insert.group(4) + "_pkey DO UPDATE SET " + updates;
    }

    private static String translateFunctions(String sql) {
        List<MatchResult> calls = FUNCTION.matcher(sql).results().toList();
        StringBuilder out = new StringBuilder(sql);
        // From the last call back, so that each call still starts where it was found.
        for (int i = calls.size() - 1; i >= 0; i--) {
            MatchResult call = calls.get(i);
            // The scan tracks nesting depth and single-quoted text to find the call's own closing
            // parenthesis and its top-level commas; the post-decrement closes only at depth zero.
            List<Integer> commas = new ArrayList<>();
            int close = -1;
            int depth = 0;
            boolean quoted = false;
            for (int p = call.end(); p < out.length() && close < 0; p++) {
                char c = out.charAt(p);
                if (c == '\'') {
                    // A doubled quote inside a literal toggles twice, so the quoted state ends
                    // where it began.
                    quoted = !quoted;
                } else if (quoted) {
                    continue;
                } else if (c == '(') {
                    depth++;
                } else if (c == ')' && depth-- == 0) {
                    close = p;
                } else if (c == ',' && depth == 0) {
                    commas.add(p);
                }
            }
            // Calls with no closing parenthesis or without exactly two arguments stay as they are,
            // so aggregate MAX(price) and datetime('now') are left untouched.
            if (close < 0 || commas.size() != 1) {
                continue;
            }
            String name = call.group(1).toUpperCase();
            if (name.equals("DATETIME")) {
                // The first argument is dropped and only the modifier is kept: datetime('now', '-7
                // days') becomes CURRENT_TIMESTAMP + CAST('-7 days' AS INTERVAL).
                String modifier = out.substring(commas.get(0) + 1, close).trim();
                out.replace(call.start(), close + 1, "CURRENT_TIMESTAMP + CAST(" + modifier + " AS INTERVAL)");
            } else {
                // Only the name is swapped and the arguments stay, so MAX(a, b) becomes
                // GREATEST(a, b).
                out.replace(call.start(), call.start() + name.length(), name.equals("MAX") ? "GREATEST" : "LEAST");
            }
        }
        return out.toString();
    }
}
