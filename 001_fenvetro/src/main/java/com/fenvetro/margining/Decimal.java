package com.fenvetro.margining;

import com.fenvetro.egen.processor.annotations.AutoSerializationStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD})
@AutoSerializationStrategy(targetStrategy = "CompactInt", toTarget = "com.fenvetro.qd.util.Decimal.compose", fromTarget = "com.fenvetro.qd.util.Decimal.toDouble")
public @interface Decimal {
}
