/*
 * Maps each two-character ICE record type code to its record kind.
 */
package com.fenvetro.margining.kit.span;

public enum ICERecordType {

    POSITION_SPLIT_ALLOCATION_DETAILS("21"),
    COMBINED_CONTRACT_DETAILS("30"),
    TIER_DETAILS("31"),
    LEG_SPREAD_DETAILS("32"),
    STRATEGY_SPREAD_DETAILS("35"),
    CUSTOMER_MARGIN_RATIOS("36"),
    CONTRACT_DETAILS("40"),
    CONTRACT_EXPIRY_DETAILS("50"),
    RISK_ARRAY_RECORD("60");


    private final String code;

    private ICERecordType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Scans every constant in declaration order; an unknown or null code returns null rather than
     * throwing.
     */
    public static ICERecordType findByCode(String code) {
        for (ICERecordType recordType: values()) {
            if (recordType.code.equals(code))
                return recordType;
        }

        return null;
    }

}
