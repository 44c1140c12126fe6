package com.telbedex;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        /** Resource ID of update_paths.xml */
        public static int update_paths = 0x7f0c0000;
    }
}
