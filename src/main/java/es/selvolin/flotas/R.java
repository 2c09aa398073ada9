package es.selvolin.flotas;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_flotas = 0x7f040006;

        private drawable() {}
    }

    public static final class xml {
        public static int qr_paths = 0x7f0b0000;

        private xml() {}
    }
}
