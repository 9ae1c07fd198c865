package com.ralnotia.app;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * Consumer that hands each MainScreenUiState to the captured MainActivity; any other argument type
 * makes the cast in accept throw.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda26 implements Consumer {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda26(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        MainActivity.$r8$lambda$z96NfGxdG5D8liFgoDn97_aQ85k(this.f$0, (MainScreenUiState) obj);
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
