/* Stand-in for the maker's outside library com.fenvetro.tos.util: symbol format helpers. */
package com.fenvetro.tos.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Symbol formats (uppercase), each optionally followed by a namespace ":NAME":
 * <ul>
 * <li>futures: "/" + product + month code + one- or two-digit year, e.g. "/ESH25", "/ZCZ24:XCBT";</li>
 * <li>futures option: "." + option root + "C"|"P" + strike, where the root is "/" + option product +
 *     month code + year, e.g. "./OZCZ24C450" (root "/OZCZ24");</li>
 * <li>equity or index option: "." + root + yyMMdd + "C"|"P" + strike, e.g. ".AAPL250117C150" (root "AAPL").</li>
 * </ul>
 * The namespace includes its ':' separator.
 */
public class SymbolUtil {
    private static final String NAMESPACE = "(:.+)?";
    private static final String STRIKE = "[CP]\\d+(?:\\.\\d+)?";
    private static final Pattern FUTURES = Pattern.compile("/[A-Z0-9]+[FGHJKMNQUVXZ]\\d{1,2}" + NAMESPACE);
    private static final Pattern FUTURES_OPTION =
        Pattern.compile("\\.(/[A-Z0-9]+[FGHJKMNQUVXZ]\\d{1,2})" + STRIKE + NAMESPACE);
    private static final Pattern EQUITY_OPTION = Pattern.compile("\\.([A-Z0-9]+?)\\d{6}" + STRIKE + NAMESPACE);

    public static boolean isFuturesSymbol(String symbol) {
        return symbol != null && FUTURES.matcher(symbol).matches();
    }

    public static boolean isFuturesOptionSymbol(String symbol) {
        return symbol != null && FUTURES_OPTION.matcher(symbol).matches();
    }

    /** True for equity, index and futures options. */
    public static boolean isOptionSymbol(String symbol) {
        return isFuturesOptionSymbol(symbol) || symbol != null && EQUITY_OPTION.matcher(symbol).matches();
    }

    /** Option root with the symbol's namespace kept ("./OZCZ24C450:XCBT" gives "/OZCZ24:XCBT"); null for a non-option. */
    public static String getOptionRoot(String optionSymbol) {
        if (optionSymbol == null)
            return null;
        Matcher m = FUTURES_OPTION.matcher(optionSymbol);
        if (!m.matches()) {
            m = EQUITY_OPTION.matcher(optionSymbol);
            if (!m.matches())
                return null;
        }
        return appendNamespace(m.group(1), m.group(2));
    }

    /** The namespace with its ':' ("/ESH25:XCME" gives ":XCME"), or "" when there is none. */
    public static String getNamespace(String symbol) {
        int i = symbol == null ? -1 : symbol.indexOf(':');
        return i < 0 ? "" : symbol.substring(i);
    }

    public static String dropNamespace(String symbol) {
        int i = symbol == null ? -1 : symbol.indexOf(':');
        return i < 0 ? symbol : symbol.substring(0, i);
    }

    /** Removes the given namespace suffix; the symbol is returned unchanged when it does not end with it. */
    public static String dropNamespace(String symbol, String namespace) {
        return namespace == null || namespace.isEmpty() || symbol == null || !symbol.endsWith(namespace) ? symbol
            : symbol.substring(0, symbol.length() - namespace.length());
    }

    /** symbol + namespace, where the namespace includes ':'; a null or empty namespace leaves the symbol as is. */
    public static String appendNamespace(String symbol, String namespace) {
        return namespace == null || namespace.isEmpty() ? symbol : symbol + namespace;
    }
}
