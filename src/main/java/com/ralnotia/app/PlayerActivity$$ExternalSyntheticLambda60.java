package com.ralnotia.app;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * Consumer that forwards each PlayerScreenEffect to the captured PlayerActivity; any other
 * argument type makes the cast throw.
 */
public final /* synthetic */ class PlayerActivity$$ExternalSyntheticLambda60 implements Consumer {
    public final /* synthetic */ PlayerActivity f$0;

    public /* synthetic */ PlayerActivity$$ExternalSyntheticLambda60(PlayerActivity playerActivity) {
        this.f$0 = playerActivity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        PlayerActivity.$r8$lambda$nBmiHyfhhjlIcuIlbn9wkWT_UXI(this.f$0, (PlayerScreenEffect) obj);
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
