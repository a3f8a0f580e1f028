package com.fenvetro.margining.kit.span.data;

/**
 * Class details contains all the specific information about the
 * contract expiry date required for the calculation.
 */
public class ContractExpiryDetails {
    /**
     * This field describes expiration date of the contract
     */
    public String expiryDate;

    /**
     * Held as an unparsed string, like expiryDate.
     */
    public String expiryGroup1Date;
}
