/*
 * Enumerates instrument kinds, each with a display name that toString returns and an option type
 * factor that is nonzero only for CALL (+1) and PUT (-1).
 */
package com.fenvetro.margining;

public enum MarginableInstrumentType {
    STOCK("STOCK", 0),
    FUTURE("FUTURE", 0),
    FOREX("FOREX", 0),
    FUND("FUND", 0),
    CALL("CALL", 1),
    PUT("PUT", -1);

    private final String name;
    private final transient int optionTypeFactor;

    MarginableInstrumentType(String name, int optionTypeFactor) {
        this.name = name;
        this.optionTypeFactor = optionTypeFactor;
    }

    /**
     * Returns 1 for CALL, -1 for PUT and 0 otherwise
     */
    public int getOptionTypeFactor() {
        return optionTypeFactor;
    }

    @Override
    public String toString() {
        return name;
    }
}
