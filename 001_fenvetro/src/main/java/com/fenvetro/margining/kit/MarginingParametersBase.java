/*
 * Holds every margining parameter as a protected field behind the interface getters, with equals,
 * hashCode and assign each covering all of them. Subclasses start either from the defaults of the
 * no-argument constructor or from a copy of another MarginingParameters made through assign.
 * equals compares against any MarginingParameters through its getters rather than by class, which
 * lets a factory check whether its cached snapshot still matches it. As the class is Serializable,
 * these fields travel with a serialized subclass.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginingParameters;

import java.io.Serializable;

public abstract class MarginingParametersBase implements MarginingParameters, Serializable {

    /**
     * Pinned so the stream identity does not depend on a computed default; under standard Java
     * serialization, fields added later read as default values from older streams.
     */
    private static final long serialVersionUID = -7404170294266786392L;

    /**
     * No constructor line sets these three, so the default constructor leaves them false.
     */
    protected boolean cash_only;
    protected boolean canadian;
    protected boolean no_naked;

    protected double stock_initial_percentage;
    protected double stock_maintenance_percentage;

    protected double stock_price_A;
    protected double stock_fixed_A;

    protected double stock_price_B;
    protected double stock_fixed_B;

    protected double futures_initial_margin;
    protected double futures_maintenance_margin;

    protected double option_percentage_A;
    protected double option_percentage_B;
    protected double option_fixed;
    protected boolean vix;

    protected boolean forex_simple_margin;
    protected boolean fund_margin;

    /**
     * Positive infinity, the default, means no finite cap; the leading plus sign has no effect.
     */
    protected double max_long_loan;
    protected double max_short_loan;
    protected boolean deny_spreads;
    protected boolean deny_unbalanced;

    /**
     * Both default to 1.0, so a neutral multiplier unless set otherwise.
     */
    protected double underlying_dtbp_effect_multiplier;
    protected double option_dtbp_effect_multiplier;

    protected boolean simplex_method_allowed;

    /**
     * Every field except cash_only, canadian and no_naked is set explicitly, including several
     * that Java already starts at false.
     */
    protected MarginingParametersBase() {
        // Reasonable defaults
        stock_initial_percentage = 0.5;
        stock_maintenance_percentage = 0.3;
        stock_price_A = 17;
        stock_fixed_A = 5;
        stock_price_B = 5;
        stock_fixed_B = 5;
        futures_initial_margin = 3938;
        futures_maintenance_margin = 3150;
        option_percentage_A = 0.2;
        option_percentage_B = 0.1;
        option_fixed = 100;
        vix = false;
        forex_simple_margin = false;
        fund_margin = false;
        max_long_loan = +Double.POSITIVE_INFINITY;
        max_short_loan = +Double.POSITIVE_INFINITY;
        deny_spreads = false;
        deny_unbalanced = false;

        underlying_dtbp_effect_multiplier = 1.0;
        option_dtbp_effect_multiplier = 1.0;
        simplex_method_allowed = false;
    }

    /**
     * Copies all fields from mp through assign; a null mp fails with NullPointerException at the
     * first getter call.
     */
    protected MarginingParametersBase(MarginingParameters mp) {
        assign(mp);
    }

    public boolean isCashOnly() {
        return cash_only;
    }

    public boolean isCanadian() {
        return canadian;
    }

    public boolean isNoNaked() {
        return no_naked;
    }

    public double getStockInitialPercentage() {
        return stock_initial_percentage;
    }

    public double getStockMaintenancePercentage() {
        return stock_maintenance_percentage;
    }

    public double getStockPriceA() {
        return stock_price_A;
    }

    public double getStockFixedA() {
        return stock_fixed_A;
    }

    public double getStockPriceB() {
        return stock_price_B;
    }

    public double getStockFixedB() {
        return stock_fixed_B;
    }

    public double getFuturesInitialMargin() {
        return futures_initial_margin;
    }

    public double getFuturesMaintenanceMargin() {
        return futures_maintenance_margin;
    }

    public double getOptionPercentageA() {
        return option_percentage_A;
    }

    public double getOptionPercentageB() {
        return option_percentage_B;
    }

    public double getOptionFixed() {
        return option_fixed;
    }

    public boolean isVix() {
        return vix;
    }

    public boolean isForexSimpleMargin() {
        return forex_simple_margin;
    }

    public boolean isFundMargin() {
        return fund_margin;
    }


    @Override
    public double getMaxLongLoan() {
        return max_long_loan;
    }

    @Override
    public double getMaxShortLoan() {
        return max_short_loan;
    }

    @Override
    public boolean isDenySpreads() {
        return deny_spreads;
    }

    @Override
    public boolean isDenyUnbalanced() {
        return deny_unbalanced;
    }

    @Override
    public double getUnderlyingDTBPEffectMultiplier() {
        return underlying_dtbp_effect_multiplier;
    }

    @Override
    public double getOptionDTBPEffectMultiplier() {
        return option_dtbp_effect_multiplier;
    }

    @Override
    public boolean isSimplexMethodAllowed() {
        return simplex_method_allowed;
    }

    /**
     * Accepts any MarginingParameters implementation and compares through its getters, so a
     * factory and a value with the same settings are equal in both directions; null fails the
     * instanceof test and returns false. Doubles compare with ==, so -0.0 matches 0.0 while NaN
     * matches nothing, not even itself.
     */
    public boolean equals(Object o) {
        if (!(o instanceof MarginingParameters))
            return false;
        MarginingParameters mp = (MarginingParameters) o;
        return
                cash_only == mp.isCashOnly() &&
                        canadian == mp.isCanadian() &&
                        no_naked == mp.isNoNaked() &&
                        stock_initial_percentage == mp.getStockInitialPercentage() &&
                        stock_maintenance_percentage == mp.getStockMaintenancePercentage() &&
                        stock_price_A == mp.getStockPriceA() &&
                        stock_fixed_A == mp.getStockFixedA() &&
                        stock_price_B == mp.getStockPriceB() &&
                        stock_fixed_B == mp.getStockFixedB() &&
                        futures_initial_margin == mp.getFuturesInitialMargin() &&
                        futures_maintenance_margin == mp.getFuturesMaintenanceMargin() &&
                        option_percentage_A == mp.getOptionPercentageA() &&
                        option_percentage_B == mp.getOptionPercentageB() &&
                        option_fixed == mp.getOptionFixed() &&
                        vix == mp.isVix() &&
                        forex_simple_margin == mp.isForexSimpleMargin() &&
                        fund_margin == mp.isFundMargin() &&
                        max_long_loan == mp.getMaxLongLoan() &&
                        max_short_loan == mp.getMaxShortLoan() &&
                        deny_spreads == mp.isDenySpreads() &&
                        deny_unbalanced == mp.isDenyUnbalanced() &&
                        underlying_dtbp_effect_multiplier == mp.getUnderlyingDTBPEffectMultiplier() &&
                        option_dtbp_effect_multiplier == mp.getOptionDTBPEffectMultiplier() &&
                        simplex_method_allowed == mp.isSimplexMethodAllowed();
    }

    /**
     * Chains fields in the same order as equals, multiplying by 31 at each step; booleans add 1 or
     * 0, and doubles add the xor of the high and low halves of their bit pattern, so 0.5 with bits
     * 0x3FE0000000000000 contributes 0x3FE00000.
     */
    public int hashCode() {
        int result = (cash_only ? 1 : 0);
        result = 31 * result + (canadian ? 1 : 0);
        result = 31 * result + (no_naked ? 1 : 0);
        // Both 0.0 and -0.0 map to 0L here because equals treats them alike while their bits
        // differ: -0.0 has bits 0x8000000000000000, which would fold to 0x80000000 and let two
        // equal objects hash apart.
        long temp = stock_initial_percentage != +0.0d ? Double.doubleToLongBits(stock_initial_percentage) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = stock_maintenance_percentage != +0.0d ? Double.doubleToLongBits(stock_maintenance_percentage) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = stock_price_A != +0.0d ? Double.doubleToLongBits(stock_price_A) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = stock_fixed_A != +0.0d ? Double.doubleToLongBits(stock_fixed_A) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = stock_price_B != +0.0d ? Double.doubleToLongBits(stock_price_B) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = stock_fixed_B != +0.0d ? Double.doubleToLongBits(stock_fixed_B) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = futures_initial_margin != +0.0d ? Double.doubleToLongBits(futures_initial_margin) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = futures_maintenance_margin != +0.0d ? Double.doubleToLongBits(futures_maintenance_margin) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = option_percentage_A != +0.0d ? Double.doubleToLongBits(option_percentage_A) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = option_percentage_B != +0.0d ? Double.doubleToLongBits(option_percentage_B) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = option_fixed != +0.0d ? Double.doubleToLongBits(option_fixed) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (vix ? 1 : 0);
        result = 31 * result + (forex_simple_margin ? 1 : 0);
        result = 31 * result + (fund_margin ? 1 : 0);
        temp = max_long_loan != +0.0d ? Double.doubleToLongBits(max_long_loan) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = max_short_loan != +0.0d ? Double.doubleToLongBits(max_short_loan) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (deny_spreads ? 1 : 0);
        result = 31 * result + (deny_unbalanced ? 1 : 0);
        temp = underlying_dtbp_effect_multiplier != +0.0d ? Double.doubleToLongBits(underlying_dtbp_effect_multiplier) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = option_dtbp_effect_multiplier != +0.0d ? Double.doubleToLongBits(option_dtbp_effect_multiplier) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (simplex_method_allowed ? 1 : 0);
        return result;
    }

    /**
     * When cash_only is set, only {CASH_ONLY} follows the prefix; otherwise flags, stock, future,
     * option and forex sections are listed, and " NO" has the same width as "YES". vix and
     * fund_margin are not printed, and the forex mrp shown is the stock maintenance percentage.
     */
    public String toString() {
        return "MargParams" + (cash_only ?
                "{CASH_ONLY}" :
                "[CANADIAN RULES: " + (canadian ? "YES" : " NO") + "]" +
                        " [NO NAKED: " + (no_naked ? "YES" : " NO") + "]" +
                        " [STOCK: initial margin % = " + stock_initial_percentage +
                        "; maint margin % = " + stock_maintenance_percentage +
                        "; B = " + stock_price_B + "; A = " + stock_price_A +
                        "; margin A = " + stock_fixed_A +
                        "; margin B = " + stock_fixed_B +
                        "; max long loan = " + max_long_loan +
                        "; max short loan = " + max_short_loan +
                        "; deny spreads is " + deny_spreads +
                        "; deny unbalanced is " + deny_unbalanced +
                        "; underlying dtbp effect multiplier is " + underlying_dtbp_effect_multiplier +
                        "; simplex method allowed is " + simplex_method_allowed +
                        "]" +
                        " [FUTURE: inital margin = " + futures_initial_margin +
                        "; maint margin " + futures_maintenance_margin +
                        "]" +
                        " [OPTION: margin % A = " + option_percentage_A +
                        "; margin % B = " + option_percentage_B +
                        "; margin min = " + option_fixed +
                        "; options dtbp effect multiplier is = " + option_dtbp_effect_multiplier +
                        "]" +
                        "]" +
                        " [FOREX: mrp = " + stock_maintenance_percentage + "; simple margin = " + forex_simple_margin + "]");
    }

    /**
     * Overwrites each field from mp's getters, so no earlier state survives; passing this leaves
     * everything unchanged. If a getter throws midway, the fields before it are already copied and
     * the rest keep their old values.
     */
    protected void assign(MarginingParameters mp) {
        cash_only = mp.isCashOnly();
        canadian = mp.isCanadian();
        no_naked = mp.isNoNaked();
        stock_initial_percentage = mp.getStockInitialPercentage();
        stock_maintenance_percentage = mp.getStockMaintenancePercentage();
        stock_price_A = mp.getStockPriceA();
        stock_fixed_A = mp.getStockFixedA();
        stock_price_B = mp.getStockPriceB();
        stock_fixed_B = mp.getStockFixedB();
        futures_initial_margin = mp.getFuturesInitialMargin();
        futures_maintenance_margin = mp.getFuturesMaintenanceMargin();
        option_percentage_A = mp.getOptionPercentageA();
        option_percentage_B = mp.getOptionPercentageB();
        option_fixed = mp.getOptionFixed();
        vix = mp.isVix();
        forex_simple_margin = mp.isForexSimpleMargin();
        fund_margin = mp.isFundMargin();
        max_long_loan = mp.getMaxLongLoan();
        max_short_loan = mp.getMaxShortLoan();
        deny_spreads = mp.isDenySpreads();
        deny_unbalanced = mp.isDenyUnbalanced();
        underlying_dtbp_effect_multiplier = mp.getUnderlyingDTBPEffectMultiplier();
        option_dtbp_effect_multiplier = mp.getOptionDTBPEffectMultiplier();
        simplex_method_allowed = mp.isSimplexMethodAllowed();
    }
}
