package com.torbelor.kitchen;

public final class R {
    public static final class drawable {
        public static final int panda = 0x7f010000;
    }
}
