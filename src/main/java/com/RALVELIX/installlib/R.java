package com.RALVELIX.installlib;

public final class R {

    private R() {
    }
}
