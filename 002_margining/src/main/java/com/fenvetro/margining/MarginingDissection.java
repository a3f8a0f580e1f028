package com.fenvetro.margining;

import com.fenvetro.margining.kit.MarginingDissectionFactory;
import com.fenvetro.margining.kit.MarginingDissectionValue;

/**
 * MarginingDissection represents result of {@link Margining} calculation in simplified form
 * as a list of {@link MarginingAtom} with quantity factors.
 * <p>
 * Dissection provides atomic information about how each margining atom amongst many
 * has contributed to the strategy rate calculation and the interest margin (margining position rate)
 * of the whole margining position.
 */
public interface MarginingDissection extends MarginingResult {

    /**
     * One instance built once at class load and shared by all callers. It hides
     * MarginingResult.ZERO, which is a polynomial value.
     */
    public static final MarginingDissectionValue ZERO = new MarginingDissectionFactory().value();

    public MarginingParameters getParameters();

    /**
     * size bounds the index for getQuantity, getLoanAvailable and getAtom, which run in parallel.
     */
    public int size();

    public double getQuantity(int index);

    public double getLoanAvailable(int index);

    public MarginingAtom getAtom(int index);

    public MarginingDissectionValue value();
}
