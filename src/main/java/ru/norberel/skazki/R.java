package ru.norberel.skazki;

public final class R {
    public static final class drawable {
        public static final int ic_stat_moon = 0x7f010000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
}
