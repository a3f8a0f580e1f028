package com.fenvetro.margining.kit.span;

/**
 * Different methods how probable price change is expressed.
 */
public enum ScanRangeQuotationMethod {
	/**
	 * Declaration order fixes ordinal(), so reordering changes any value derived from it.
	 */
	ABSOLUTE,
	PERCENTAGE
	;
}
