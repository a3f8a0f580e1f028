/*
 * Chooses a SpanParserBase implementation from a file name. The text after the last '.' is
 * compared, ignoring case, with each constant's extensions in declaration order, and the first
 * match builds the parser. Names with no dot or an unknown extension fall back to CME_PARSER. The
 * CME constant forwards exclusions and the isSpan2 flag, while the ICE constants build from the
 * product map and an ICEParserContext holding their field layout.
 */
package com.fenvetro.margining.kit.span;

import java.util.List;
import java.util.Map;

public enum SpanParserFactory {
    CME_PARSER("pa2") {
        @Override
        protected SpanParserBase createParser(Map<String, String> productMap, List<String> exclusions, boolean isSpan2) {
            return new CMESpanParser(productMap, exclusions, isSpan2);
        }
    },
    ICE_PARSER("sp5", "pa5") {
        @Override
        protected SpanParserBase createParser(Map<String, String> productMap, List<String> exclusions, boolean isSpan2) {
            return new ICESpanParser(productMap, new ICEParserContext(ICEParserContext.SP5_FIELDS));
        }
    },
    ICE_US_PARSER("sp6", "pa6"){
        @Override
        protected SpanParserBase createParser(Map<String, String> productMap, List<String> exclusions, boolean isSpan2) {
            return new ICESpanParser(productMap, new ICEParserContext(ICEParserContext.SP6_FIELDS));
        }
    };

    /**
     * Extensions are stored without the leading dot, as they are compared to the text after it.
     */
    SpanParserFactory(String... fileExtensions) {
        this.fileExtensions = fileExtensions;
    }

    private String[] fileExtensions;

    public static SpanParserBase getParser(String fileName, String newSpanIdentifier, Map<String, String> productMap, List<String> exclusions) throws IllegalArgumentException {
        if (fileName == null || fileName.trim().length() == 0) {
            throw new IllegalArgumentException("fileName could not be empty or null");
        }
        if (productMap == null) {
            throw new IllegalArgumentException("productMap could not be null");
        }
        boolean isSpan2 = false;
        if (fileName.contains(".")) {
            // The flag is set only when the name has a dot, so a dotless name always reaches the
            // fallback with false.
            isSpan2 = fileName.contains(newSpanIdentifier);
            String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
            for (SpanParserFactory type : SpanParserFactory.values()) {
                for (String supportedFileExtension : type.fileExtensions) {
                    if (supportedFileExtension.equalsIgnoreCase(fileExtension)) {
                        return type.createParser(productMap, exclusions, isSpan2);
                    }
                }
            }
        }
        // Reached for dotless names and for extensions no constant lists. "a.pa2" and "a.zip" both
        // give a CME parser, the first through the loop.
        return CME_PARSER.createParser(productMap, exclusions, isSpan2);

    }

    protected abstract SpanParserBase createParser(Map<String, String> productMap, List<String> exclusions, boolean isSpan2);
}
