package com.evvirex.larkcore;

public final class R {

    private R() {
    }

}
