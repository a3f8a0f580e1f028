/* Stand-in for the maker's outside library com.fenvetro.util: unchecked "text does not parse". */
package com.fenvetro.util;

public class InvalidFormatException extends IllegalArgumentException {

    public InvalidFormatException(String message) {
        super(message);
    }
}
