/*
 * Builds two shared margining parameter values once, at class load, from one factory with default
 * settings, then with cash-only set.
 */
package com.fenvetro.margining.kit;

public class MarginingParametersValues {
    public static final MarginingParametersValue DEFAULT;
    public static final MarginingParametersValue CASH_ONLY;

    static {
        MarginingParametersFactory mp = new MarginingParametersFactory();

        DEFAULT = new MarginingParametersValue(mp);

        // The same factory is reused, so CASH_ONLY differs from DEFAULT only by this flag.
        mp.setCashOnly(true);
        CASH_ONLY = new MarginingParametersValue(mp);
    }
}
