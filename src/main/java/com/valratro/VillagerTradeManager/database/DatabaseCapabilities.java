/*
 * Describes what a database backend can do: transactions, real-time updates, advanced and
 * full-text queries, stored procedures, a connection ceiling, expected latency and whether it
 * needs the network. Values are set through the nested Builder and copied into final fields when
 * build() runs, so a finished instance cannot change afterwards. The three static factories
 * (sqlite, supabase, postgresql) are fixed presets built with that same Builder. Callers read the
 * result only through the boolean and numeric getters.
 */
package com.valratro.VillagerTradeManager.database;

public class DatabaseCapabilities {
    private final boolean supportsTransactions;
    private final boolean supportsRealTime;
    private final boolean supportsAdvancedQueries;
    private final boolean supportsFullTextSearch;
    private final boolean supportsStoredProcedures;
    private final int maxConnections;
    private final long expectedLatencyMs;
    private final boolean requiresNetwork;

    /**
     * The constructor is private, so the only way to get an instance is Builder.build() or one of
     * the presets; it takes a snapshot of the builder's current values.
     */
    private DatabaseCapabilities(Builder builder) {
        this.supportsTransactions = builder.supportsTransactions;
        this.supportsRealTime = builder.supportsRealTime;
        this.supportsAdvancedQueries = builder.supportsAdvancedQueries;
        this.supportsFullTextSearch = builder.supportsFullTextSearch;
        this.supportsStoredProcedures = builder.supportsStoredProcedures;
        this.maxConnections = builder.maxConnections;
        this.expectedLatencyMs = builder.expectedLatencyMs;
        this.requiresNetwork = builder.requiresNetwork;
    }

    /**
     * Every setter returns the same builder, so calls can be chained. Any flag that is never set
     * stays false, and any number that is never set stays 1.
     */
    public static class Builder {
        private boolean supportsTransactions = false;
        private boolean supportsRealTime = false;
        private boolean supportsAdvancedQueries = false;
        private boolean supportsFullTextSearch = false;
        private boolean supportsStoredProcedures = false;
        /**
         * A default of 1 means a builder left untouched describes a single-connection backend
         * rather than one with zero connections.
         */
        private int maxConnections = 1;
        private long expectedLatencyMs = 1;
        private boolean requiresNetwork = false;

        public Builder supportsTransactions(boolean supports) {
            this.supportsTransactions = supports;
            return this;
        }

        public Builder supportsRealTime(boolean supports) {
            this.supportsRealTime = supports;
            return this;
        }

        public Builder supportsAdvancedQueries(boolean supports) {
            this.supportsAdvancedQueries = supports;
            return this;
        }

        public Builder supportsFullTextSearch(boolean supports) {
            this.supportsFullTextSearch = supports;
            return this;
        }

        public Builder supportsStoredProcedures(boolean supports) {
            this.supportsStoredProcedures = supports;
            return this;
        }

        public Builder maxConnections(int max) {
            this.maxConnections = max;
            return this;
        }

        public Builder expectedLatencyMs(long latency) {
            this.expectedLatencyMs = latency;
            return this;
        }

        public Builder requiresNetwork(boolean requires) {
            this.requiresNetwork = requires;
            return this;
        }

        /**
         * Each call creates a new instance from the values set so far. Later setter calls on the
         * same builder do not affect instances that were already built.
         */
        public DatabaseCapabilities build() {
            return new DatabaseCapabilities(this);
        }
    }

    /**
     * The SQLite preset allows one connection, expects 1 ms latency and does not use the network.
     * It reports transactions and full-text search, but not real-time updates or stored
     * procedures.
     */
    public static DatabaseCapabilities sqlite() {
        return new Builder()
                .supportsTransactions(true)
                .supportsRealTime(false)
                .supportsAdvancedQueries(true)
                .supportsFullTextSearch(true)
                .supportsStoredProcedures(false)
                .maxConnections(1)
                .expectedLatencyMs(1)
                .requiresNetwork(false)
                .build();
    }

    /**
     * The Supabase preset is the only one with real-time support. It also allows the most
     * connections (100) and has the highest expected latency (50 ms), and it needs the network.
     */
    public static DatabaseCapabilities supabase() {
        return new Builder()
                .supportsTransactions(true)
                .supportsRealTime(true)
                .supportsAdvancedQueries(true)
                .supportsFullTextSearch(true)
                .supportsStoredProcedures(false)
                .maxConnections(100)
                .expectedLatencyMs(50)
                .requiresNetwork(true)
                .build();
    }

    /**
     * The PostgreSQL preset is the only one that reports stored-procedure support. It sits between
     * the other two presets, with 50 connections and 10 ms expected latency.
     */
    public static DatabaseCapabilities postgresql() {
        return new Builder()
                .supportsTransactions(true)
                .supportsRealTime(false)
                .supportsAdvancedQueries(true)
                .supportsFullTextSearch(true)
                .supportsStoredProcedures(true)
                .maxConnections(50)
                .expectedLatencyMs(10)
                .requiresNetwork(true)
                .build();
    }

    public boolean supportsTransactions() { return supportsTransactions; }
    public boolean supportsRealTime() { return supportsRealTime; }
    public boolean supportsAdvancedQueries() { return supportsAdvancedQueries; }
    public boolean supportsFullTextSearch() { return supportsFullTextSearch; }
    public boolean supportsStoredProcedures() { return supportsStoredProcedures; }
    public int getMaxConnections() { return maxConnections; }
    public long getExpectedLatencyMs() { return expectedLatencyMs; }
    public boolean requiresNetwork() { return requiresNetwork; }
}
