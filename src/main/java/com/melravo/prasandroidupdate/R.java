package com.melravo.prasandroidupdate;

public final class R {
    private R() {
    }
}
