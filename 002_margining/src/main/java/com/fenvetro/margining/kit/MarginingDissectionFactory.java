/*
 * Mutable dissection builder: init sets the parameters and empties the list, add appends one
 * entry, addAll copies entries from another dissection, and clearFrom truncates. value builds a
 * MarginingDissectionValue from the current state. Storage grows on demand in the same parallel
 * arrays the base class reads.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginingAtom;
import com.fenvetro.margining.MarginingDissection;
import com.fenvetro.margining.MarginingParameters;

/**
 * A factory class to efficiently create instances of {@link MarginingDissection}.
 */
public class MarginingDissectionFactory extends MarginingDissectionBase {

    private static final long serialVersionUID = 374988883987495443L;

    public MarginingDissectionFactory() {}

    public MarginingDissectionFactory(MarginingDissection md) {
        super(md);
    }

    @Override
    public MarginingDissectionValue value() {
        return new MarginingDissectionValue(this);
    }

    @Override
    public void assign(MarginingDissection md) {
        super.assign(md);
    }

    /**************************************************************************************************
    // Methods to accumulate dissection
    **************************************************************************************************/

    public void init(MarginingParameters param) {
        // Stores param.value() rather than param itself, and nulls every used atom slot so emptied
        // entries hold no references.
        parameters = param.value();
        for (int i = 0; i < count; i++)
            atoms[i] = null;
        count = 0;
    }

    public void add(double quantity, double loanAvailable, MarginingAtom atom) {
        // When full, capacity becomes the larger of 6 and 1.5 times the old length (0, 6, 9, 13
        // and so on), and only the first count entries of each array are copied.
        if (count >= atoms.length) {
            int new_length = Math.max(6, atoms.length * 3 / 2);
            double[] new_quantities = new double[new_length];
            double[] new_loan_quantities = new double[new_length];
            MarginingAtom[] new_strategies = new MarginingAtom[new_length];
            System.arraycopy(quantities, 0, new_quantities, 0, count);
            System.arraycopy(loanAvailability, 0, new_loan_quantities, 0, count);
            System.arraycopy(atoms, 0, new_strategies, 0, count);
            quantities = new_quantities;
            loanAvailability = new_loan_quantities;
            atoms = new_strategies;
        }
        // The post-increment returns the slot to fill and advances count in one step.
        int i = count++;
        quantities[i] = quantity;
        loanAvailability[i] = loanAvailable;
        atoms[i] = atom;
    }

    public void addAll(MarginingDissection dissection) {
        addAll(dissection, 0, dissection.size());
    }

    /**
     * Copies entries from start_index up to but not including end_index, appending them after any
     * existing entries.
     */
    public void addAll(MarginingDissection dissection, int start_index, int end_index) {
        for (int i = start_index; i < end_index; i++) {
            add(dissection.getQuantity(i), dissection.getLoanAvailable(i), dissection.getAtom(i));
        }
    }

    /**
     * Nulls the dropped atom slots before lowering count, so clearFrom(2) on four entries keeps
     * entries 0 and 1 and releases atoms 2 and 3.
     */
    public void clearFrom(int dissection_index) {
        for (int i = dissection_index; i < count; i++)
            atoms[i] = null;
        count = dissection_index;
    }

    public void clear() {
        clearFrom(0);
    }
}
