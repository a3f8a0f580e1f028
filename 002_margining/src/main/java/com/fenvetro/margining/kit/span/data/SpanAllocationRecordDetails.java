/*
 * Gathers one split allocation: an original position, the mapped position it moves to, and a
 * delta, each set through its own setter. createRecord turns both sides into
 * ICESpanSplitAllocationPosition objects. It looks up each side's ContractDetails to scale the
 * strike, and returns them with the delta as one record. Setters left uncalled leave null or zero
 * fields in the record.
 */
package com.fenvetro.margining.kit.span.data;

import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.kit.span.SpanContractKey;
import com.fenvetro.margining.kit.span.splitallocation.ICESpanSplitAllocationPosition;
import com.fenvetro.margining.kit.span.splitallocation.ICESpanSplitAllocationRecord;

import java.util.Map;

public class SpanAllocationRecordDetails {
    private String originalContractCode;
    private MarginableInstrumentType originalContractType;
    private int originalExpirationDayId;
    private double originalStrikeBase;

    private String mappedContractCode;
    private MarginableInstrumentType mappedContractType;
    private int mappedExpirationDayId;
    private double mappedStrikeBase;

    private double delta;


    public void setOriginalPosition(String originalContractCode, MarginableInstrumentType originalContractType,
                                    int originalExpirationDayId, double originalStrikeBase) {
        this.originalContractCode = originalContractCode;
        this.originalContractType = originalContractType;
        this.originalExpirationDayId = originalExpirationDayId;
        this.originalStrikeBase = originalStrikeBase;
    }

    public void setMappedPosition(String mappedContractCode, MarginableInstrumentType mappedContractType,
                                  int mappedExpirationDayId, double mappedStrikeBase) {
        this.mappedContractCode = mappedContractCode;
        this.mappedContractType = mappedContractType;
        this.mappedExpirationDayId = mappedExpirationDayId;
        this.mappedStrikeBase = mappedStrikeBase;
    }

    public void setDelta(double delta) {
        this.delta = delta;
    }

    /**
     * Each side is looked up separately. A side with details gets a scaled strike, and a side
     * without them keeps its raw base.
     */
    public ICESpanSplitAllocationRecord createRecord(Map<SpanContractKey, ContractDetails> contractDetailsMap) {
        ICESpanSplitAllocationPosition originalPosition = createAllocationPosition(
            originalContractCode, originalContractType, originalExpirationDayId, originalStrikeBase, contractDetailsMap);

        ICESpanSplitAllocationPosition mappedPosition = createAllocationPosition(
            mappedContractCode, mappedContractType, mappedExpirationDayId, mappedStrikeBase, contractDetailsMap);

        return new ICESpanSplitAllocationRecord(originalPosition, mappedPosition, delta);
    }

    private static ICESpanSplitAllocationPosition createAllocationPosition(String contractCode,
                                                                           MarginableInstrumentType contractType,
                                                                           int expirationDayId, double strikeBase,
                                                                           Map<SpanContractKey, ContractDetails> contractDetailsMap) {
        // The key uses only code and instrument type, so expiry and strike play no part in finding
        // the details.
        SpanContractKey key = new SpanContractKey(contractCode, contractType);
        ContractDetails contractDetails = contractDetailsMap.get(key);

        double strike = resolveStrike(strikeBase, contractDetails);

        return new ICESpanSplitAllocationPosition(
            contractCode,
            contractType,
            expirationDayId,
            strike
        );
    }

    // strike base is scaled by the contract's decimal locator when details are known
    private static double resolveStrike(double base, ContractDetails contractDetails) {
        // No details for this contract means the base is returned unchanged as the strike.
        if (contractDetails == null) {
            return base;
        }

        // The strike base is divided by ten to the power of decimalLocator, so base 12500 with
        // locator 2 gives 125.0. decimalLocator is unboxed here, so any details found must have it
        // set.
        return base / Math.pow(10, contractDetails.decimalLocator);
    }
}
