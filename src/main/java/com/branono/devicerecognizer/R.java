package com.branono.devicerecognizer;

public final class R {

    private R() {
    }

}
