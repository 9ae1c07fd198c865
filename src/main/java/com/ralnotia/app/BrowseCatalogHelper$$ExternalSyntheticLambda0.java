package com.ralnotia.app;

import j$.util.function.BiFunction$_CC;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Sums two boxed Integer values; a null or non-Integer argument throws.
 */
public final class BrowseCatalogHelper$$ExternalSyntheticLambda0 implements BiFunction {
    public BiFunction andThen(Function function) {
        return BiFunction$_CC.$default$andThen(this, function);
    }

    @Override
    public final Object apply(Object first, Object second) {
        return ((Integer) first).intValue() + ((Integer) second).intValue();
    }
}
