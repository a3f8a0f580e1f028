package com.fenvetro.margining;

/**
 * This class helps to enumerate all possible types of {@link MarginingResult}
 */
public class MarginingResultType {

    /**
     * The private constructor limits instances to these constants. With no equals override,
     * identity comparison is intended.
     */
    public static final MarginingResultType POLYNOMIAL = new MarginingResultType("POLYNOMIAL");

    public static final MarginingResultType DISSECTION = new MarginingResultType("DISSECTION");

    private final String name;

    private MarginingResultType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
