package br.com.ralrirel.car;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int automotive_app_desc = 0x7f150000;
    }
}
