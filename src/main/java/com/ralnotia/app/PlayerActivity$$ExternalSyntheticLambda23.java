package com.ralnotia.app;

import j$.util.function.BiFunction$_CC;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * BiFunction capturing a long and a boolean array for PlayerActivity's prewarmChannel callback;
 * the array is shared by reference, so writes stay visible to its creator.
 */
public final /* synthetic */ class PlayerActivity$$ExternalSyntheticLambda23 implements BiFunction {
    public final /* synthetic */ long f$0;
    public final /* synthetic */ boolean[] f$1;

    public /* synthetic */ PlayerActivity$$ExternalSyntheticLambda23(long j, boolean[] zArr) {
        this.f$0 = j;
        this.f$1 = zArr;
    }

    @Override // java.util.function.BiFunction
    public /* synthetic */ BiFunction andThen(Function function) {
        return BiFunction$_CC.$default$andThen(this, function);
    }

    @Override // java.util.function.BiFunction
    public final Object apply(Object obj, Object obj2) {
        return PlayerActivity._lambda$prewarmChannel$49(this.f$0, this.f$1, (String) obj, (Long) obj2);
    }
}
