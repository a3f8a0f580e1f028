/*
 * A map key pairing a contract code with a contract type code; two keys are equal only when both
 * strings match. The MarginableInstrumentType constructor first converts the type through
 * ContractDetails.getContractTypeCode.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.kit.span.data.ContractDetails;

public class SpanContractKey {
    private final String contractCode;
    private final String contractTypeCode;

    public SpanContractKey(String contractCode, MarginableInstrumentType contractType) {
        this(contractCode, ContractDetails.getContractTypeCode(contractType));
    }

    public SpanContractKey(String contractCode, String contractTypeCode) {
        this.contractCode = contractCode;
        this.contractTypeCode = contractTypeCode;
    }

    /**
     * Both codes must be non-null, because equals and hashCode call methods on them. The
     * instanceof test also accepts subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SpanContractKey)) {
            return false;
        }
        SpanContractKey that = (SpanContractKey) o;
        return contractCode.equals(that.contractCode) &&
                contractTypeCode.equals(that.contractTypeCode);
    }

    @Override
    public int hashCode() {
        // Computes 23 * hash(contractCode) + hash(contractTypeCode), which stays consistent with
        // equals because both fields feed in.
        int result = contractCode.hashCode();
        result = 23 * result + contractTypeCode.hashCode();
        return result;
    }
}
