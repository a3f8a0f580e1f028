package com.fenvetro.margining;

/**
 * Read-only set of margin rules: account flags, stock percentages and price/fixed tiers, futures
 * margins, option percentages and minimum, loan caps, spread flags and DTBP multipliers.
 */
public interface MarginingParameters {

    boolean isCashOnly();

    boolean isCanadian();

    boolean isNoNaked();

    double getStockInitialPercentage();

    double getStockMaintenancePercentage();

    double getStockPriceA();

    double getStockFixedA();

    double getStockPriceB();

    double getStockFixedB();

    double getFuturesInitialMargin();

    double getFuturesMaintenanceMargin();

    double getOptionPercentageA();

    double getOptionPercentageB();

    double getOptionFixed();

    boolean isVix();

    boolean isForexSimpleMargin();

    boolean isFundMargin();

    /**
     * In the kit classes a value returns itself, while a factory returns a snapshot copy that it
     * caches.
     */
    MarginingParameters value();

    double getMaxLongLoan();

    double getMaxShortLoan();

    boolean isDenySpreads();

    boolean isDenyUnbalanced();

    boolean isSimplexMethodAllowed();

    double getUnderlyingDTBPEffectMultiplier();

    double getOptionDTBPEffectMultiplier();
}
