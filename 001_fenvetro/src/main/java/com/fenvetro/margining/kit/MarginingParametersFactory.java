/*
 * Mutable builder for margining parameters: setters change the inherited fields, and value() hands
 * out an immutable MarginingParametersValue snapshot. The last snapshot is cached and reused as
 * long as it still equals the factory, so repeated calls without changes return the same instance,
 * while any change made through a setter or assign produces a new one on the next call. Factories
 * can be copied through the copy constructor, assign or clone.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginingParameters;

public class MarginingParametersFactory extends MarginingParametersBase implements Cloneable {

    private static final long serialVersionUID = -1145631263664748323L;

    /**
     * Transient, so a deserialized factory starts with null and builds a fresh snapshot on its
     * first value() call.
     */
    private transient MarginingParametersValue last_value;

    public MarginingParametersFactory() {
        super();
    }

    public MarginingParametersFactory(MarginingParameters mp) {
        super(mp);
    }

    @Override
    public MarginingParametersValue value() {
        // Reuse the cached value while it still equals the current parameters
        MarginingParametersValue value = last_value;
        // equals checks every field through the getters, so any change since caching fails the
        // test and forces a new snapshot; a snapshot handed out earlier keeps the old settings.
        if (value != null && value.equals(this))
            return value;
        return last_value = new MarginingParametersValue(this);
    }

    /**
     * Setters store values as given, with no range or consistency checks, and do not touch the
     * cache; value() detects the change.
     */
    public void setCashOnly(boolean cash_only) {
        this.cash_only = cash_only;
    }

    public void setCanadian(boolean canadian) {
        this.canadian = canadian;
    }

    public void setNoNaked(boolean no_naked) {
        this.no_naked = no_naked;
    }

    public void setStockInitialPercentage(double stock_initial_percentage) {
        this.stock_initial_percentage = stock_initial_percentage;
    }

    public void setStockMaintenancePercentage(double stock_maintenance_percentage) {
        this.stock_maintenance_percentage = stock_maintenance_percentage;
    }

    public void setStockPriceA(double stock_price_A) {
        this.stock_price_A = stock_price_A;
    }

    public void setStockFixedA(double stock_fixed_A) {
        this.stock_fixed_A = stock_fixed_A;
    }

    public void setStockPriceB(double stock_price_B) {
        this.stock_price_B = stock_price_B;
    }

    public void setStockFixedB(double stock_fixed_B) {
        this.stock_fixed_B = stock_fixed_B;
    }

    public void setOptionPercentageA(double option_percentage_A) {
        this.option_percentage_A = option_percentage_A;
    }

    public void setOptionPercentageB(double option_percentage_B) {
        this.option_percentage_B = option_percentage_B;
    }

    public void setOptionFixed(double option_fixed) {
        this.option_fixed = option_fixed;
    }

    public void setVIX(boolean vix) {
        this.vix = vix;
    }

    public void setForexSimpleMargin(boolean forex_simple_margin) {
        this.forex_simple_margin = forex_simple_margin;
    }

    public void setFundMargin(boolean fund_margin) {
        this.fund_margin = fund_margin;
    }

    // just making public
    @Override
    public void assign(MarginingParameters mp) {
        super.assign(mp);
    }

    public void setMaxLongLoan(double value) {
        max_long_loan = value;
    }

    public void setMaxShortLoan(double value) {
        max_short_loan = value;
    }

    public void setDenySpreads(boolean value) {
        deny_spreads = value;
    }

    public void setDenyUnbalanced(boolean value) {
        deny_unbalanced = value;
    }

    public void setUnderlyingDTBPEffectMultiplier(double value) {
        underlying_dtbp_effect_multiplier = value;
    }

    public void setOptionDTBPEffectMultiplier(double value) {
        option_dtbp_effect_multiplier = value;
    }

    public void setSimplexMethodAllowed(boolean value) {
        simplex_method_allowed = value;
    }

    @Override
    public MarginingParametersFactory clone() {
        try {
            // Shallow copy: the fields are all primitives except last_value, which the copy shares
            // and which value() rechecks with equals before reuse.
            return (MarginingParametersFactory) super.clone();
        } catch (CloneNotSupportedException e) {
            // never happens since we implement Cloneable
            throw new InternalError(e);
        }
    }
}
