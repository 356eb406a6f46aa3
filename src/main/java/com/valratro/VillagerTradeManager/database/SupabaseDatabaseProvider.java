package com.valratro.VillagerTradeManager.database;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valratro.VillagerTradeManager.exception.DatabaseException;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Reaches Supabase over its REST interface, <url>/rest/v1/<table>, with the API key in the apikey
 * header, the service key as the bearer token and the schema as the profile. It has no JDBC
 * connection.
 */
public class SupabaseDatabaseProvider implements DatabaseProvider {
    
    private static final MediaType JSON = MediaType.get("application/json");
    
    private final DatabaseConfig.SupabaseConfig config;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private volatile boolean closed = false;
    
    public SupabaseDatabaseProvider(DatabaseConfig.SupabaseConfig config) {
        this.config = config;
    }
    
    @Override
    public DatabaseType getType() {
        return DatabaseType.SUPABASE;
    }
    
    @Override
    public CompletableFuture<Connection> getConnection() {
        return CompletableFuture.failedFuture(
            new DatabaseException("Supabase is reached over REST only; it offers no JDBC connection"));
    }
    
    @Override
    public boolean isConnected() {
        return !closed;
    }
    
    @Override
    public void close() {
        closed = true;
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
    }
    
    @Override
    public String getConnectionString() {
        return config.getUrl() + "/rest/v1";
    }
    
    /**
     * Asks the REST root, which answers only when the URL is reachable and the keys are accepted.
     */
    @Override
    public CompletableFuture<Boolean> testConnection() {
        return send("", null).thenApply(body -> true).exceptionally(e -> false);
    }
    
    @Override
    public DatabaseCapabilities getCapabilities() {
        return DatabaseCapabilities.supabase();
    }
    
    /**
     * Reads the rows of a table, narrowed by a REST filter such as "key=eq.value" (null for all
     * rows). Completes exceptionally when the table does not exist.
     */
    public CompletableFuture<ResultSet> executeQuery(String table, String filter) {
        String query = "?select=*" + (filter == null || filter.isEmpty() ? "" : "&" + filter);
        return send(table + query, null).thenCompose(body -> {
            try {
                return CompletableFuture.completedFuture(toResultSet(body));
            } catch (Exception e) {
                return CompletableFuture.failedFuture(new DatabaseException("Failed to read Supabase rows of " + table, e));
            }
        });
    }
    
    public CompletableFuture<Void> executeInsert(String table, Map<String, Object> row) {
        try {
            RequestBody body = RequestBody.create(objectMapper.writeValueAsString(row), JSON);
            return send(table, body).thenApply(response -> null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(new DatabaseException("Failed to encode Supabase row for " + table, e));
        }
    }
    
    /**
     * Sends a GET (body null) or a POST and completes with the response text, or exceptionally
     * with a DatabaseException for a failed call or a status other than 2xx.
     */
    private CompletableFuture<String> send(String path, RequestBody body) {
        CompletableFuture<String> future = new CompletableFuture<>();
        try {
            Request.Builder request = new Request.Builder()
                .url(config.getUrl() + "/rest/v1/" + path)
                .header("apikey", config.getApiKey())
                .header("Authorization", "Bearer " + config.getServiceKey());
            if (body == null) {
                request.header("Accept-Profile", config.getSchema());
            } else {
                request.header("Content-Profile", config.getSchema())
                    .header("Prefer", "return=minimal")
                    .post(body);
            }
            httpClient.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    future.completeExceptionally(new DatabaseException("Supabase request failed: " + e.getMessage(), e));
                }
                
                @Override
                public void onResponse(Call call, Response response) {
                    try (response) {
                        String text = response.body().string();
                        if (response.isSuccessful()) {
                            future.complete(text);
                        } else {
                            future.completeExceptionally(new DatabaseException(
                                "Supabase answered HTTP " + response.code() + " for /" + path + ": " + text));
                        }
                    } catch (IOException e) {
                        future.completeExceptionally(new DatabaseException("Supabase response could not be read: " + e.getMessage(), e));
                    }
                }
            });
        } catch (RuntimeException e) {
            // A missing or malformed URL or key fails here, before any request is made.
            future.completeExceptionally(new DatabaseException("Invalid Supabase request: " + e.getMessage(), e));
        }
        return future;
    }
    
    /**
     * Holds the JSON rows in a CachedRowSet; the columns are the keys of the rows, in the order
     * they first appear.
     */
    private ResultSet toResultSet(String body) throws Exception {
        List<Map<String, Object>> rows = objectMapper.readValue(body, new TypeReference<List<Map<String, Object>>>() {});
        List<String> columns = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            for (String column : row.keySet()) {
                if (!columns.contains(column)) {
                    columns.add(column);
                }
            }
        }
        
        CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
        if (columns.isEmpty()) {
            return rowSet;
        }
        RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
        metaData.setColumnCount(columns.size());
        for (int i = 1; i <= columns.size(); i++) {
            metaData.setColumnName(i, columns.get(i - 1));
            metaData.setColumnLabel(i, columns.get(i - 1));
            metaData.setColumnType(i, Types.JAVA_OBJECT);
            metaData.setNullable(i, ResultSetMetaData.columnNullable);
        }
        rowSet.setMetaData(metaData);
        for (Map<String, Object> row : rows) {
            rowSet.moveToInsertRow();
            for (int i = 1; i <= columns.size(); i++) {
                rowSet.updateObject(i, row.get(columns.get(i - 1)));
            }
            rowSet.insertRow();
        }
        rowSet.moveToCurrentRow();
        rowSet.beforeFirst();
        return rowSet;
    }
}
