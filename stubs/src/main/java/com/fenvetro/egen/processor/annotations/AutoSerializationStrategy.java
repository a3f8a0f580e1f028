/* Stand-in for the maker's outside library com.fenvetro.egen: the code generator's serialization hint. */
package com.fenvetro.egen.processor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names how a field type is written by generated serialization code: the target strategy and the
 * static methods converting to and from it.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.ANNOTATION_TYPE)
public @interface AutoSerializationStrategy {
    String targetStrategy();

    String toTarget();

    String fromTarget();
}
