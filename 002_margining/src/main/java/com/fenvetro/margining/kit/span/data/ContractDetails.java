package com.fenvetro.margining.kit.span.data;

import com.fenvetro.margining.MarginableInstrumentType;

/**
 * Class details contains all the static information about
 * the contract that is required for the calculation.
 */
public class ContractDetails {
    public static final String FUTURES_CODE = "F";
    public static final String OPTION_CODE = "O";

    /**
     * Only "F" and "O" are accepted; null yields false.
     */
    public static boolean isSupportedContractType(String contractType) {
        return FUTURES_CODE.equals(contractType) || OPTION_CODE.equals(contractType);
    }

    public static String getContractTypeCode(MarginableInstrumentType type) {
        if (type == MarginableInstrumentType.FUTURE) {
            return FUTURES_CODE;
        }
        if (type == MarginableInstrumentType.CALL || type == MarginableInstrumentType.PUT) {
            return OPTION_CODE;
        }
        // Types other than future, call or put map to "", which isSupportedContractType rejects.
        return "";
    }

    public String contractCode;
    // abbr is contract_type
    public String genericContractType;
    // Contract tick value denominator
    public Integer tickDenominator;
    // This field should be always filled in
    public Integer decimalLocator;
}
