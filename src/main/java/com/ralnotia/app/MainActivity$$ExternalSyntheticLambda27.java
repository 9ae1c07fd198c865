package com.ralnotia.app;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda27 implements Consumer {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda27(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        MainActivity.$r8$lambda$dbDWvTBEDDZVqRDEE0hMo_8LEAo(this.f$0, (MainScreenEffect) obj);
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
