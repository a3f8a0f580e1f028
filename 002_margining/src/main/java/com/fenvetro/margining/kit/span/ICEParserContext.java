/*
 * Gives the width of each variable-length ICE record field for one file layout, SP5 or SP6, chosen
 * by passing one of the two static maps to the constructor; parsers then call getFieldLength for
 * each field.
 */
package com.fenvetro.margining.kit.span;

import java.util.EnumMap;

public class ICEParserContext {
    public static final EnumMap<ICERecordField, Integer> SP5_FIELDS = new EnumMap<ICERecordField, Integer>(ICERecordField.class);
    public static final EnumMap<ICERecordField, Integer> SP6_FIELDS = new EnumMap<ICERecordField, Integer>(ICERecordField.class);

    static {
        SP5_FIELDS.put(ICERecordField.LEG_SPREAD_DELTA, 2);
        SP6_FIELDS.put(ICERecordField.LEG_SPREAD_DELTA, 5);

        SP5_FIELDS.put(ICERecordField.STRATEGY_SPREAD_DELTA, 2);
        SP6_FIELDS.put(ICERecordField.STRATEGY_SPREAD_DELTA, 5);

        SP5_FIELDS.put(ICERecordField.CONTRACT_TICK_DENOMINATOR, 6);
        SP6_FIELDS.put(ICERecordField.CONTRACT_TICK_DENOMINATOR, 8);

        SP5_FIELDS.put(ICERecordField.CONTRACT_SCANNING_RANGE, 7);
        SP6_FIELDS.put(ICERecordField.CONTRACT_SCANNING_RANGE, 12);

        SP5_FIELDS.put(ICERecordField.SETTLEMENT_PRICE, 8);
        SP6_FIELDS.put(ICERecordField.SETTLEMENT_PRICE, 12);

    }

    /**
     * The map is stored as given, not copied, so a context built from SP5_FIELDS sees any later
     * change to that shared map.
     */
    EnumMap<ICERecordField, Integer> fields;

    public ICEParserContext(EnumMap<ICERecordField, Integer> fields) {
        this.fields = fields;
    }

    public int getFieldLength(ICERecordField field) {
        // Unboxing a missing entry throws NullPointerException; both static maps hold all five
        // fields.
        return fields.get(field);
    }
}
