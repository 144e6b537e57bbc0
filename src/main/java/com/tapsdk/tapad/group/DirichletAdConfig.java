/*
 * Immutable SDK settings built through the Builder, whose setters each store one value and return
 * the builder for chaining. build copies the builder's values into final fields; anything never
 * set stays at the Java default of 0, null or false. The builder has no setter for the init
 * timeout, so every config gets DEFAULT_INIT_TIMEOUT_MS.
 */
package com.tapsdk.tapad.group;

/**
 * The app's SDK settings. Built once; DirichletAdManager.checkArgs validates the media key.
 */
public final class DirichletAdConfig {
    /** How long an init may take before it ends with onInitFail. */
    public static final long DEFAULT_INIT_TIMEOUT_MS = 10_000L;

    public final long mMediaId;
    public final String mMediaName;
    public final String mMediaKey;
    public final boolean mIsDebug;
    public final DirichletAdCustomController mCustomController;
    public final long initTimeoutMs;

    private DirichletAdConfig(Builder b) {
        mMediaId = b.mediaId;
        mMediaName = b.mediaName;
        mMediaKey = b.mediaKey;
        mIsDebug = b.debug;
        mCustomController = b.customController;
        initTimeoutMs = DEFAULT_INIT_TIMEOUT_MS;
    }

    public static final class Builder {
        private long mediaId;
        private String mediaName;
        private String mediaKey;
        private boolean debug;
        private DirichletAdCustomController customController;

        public Builder withMediaId(long mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            this.mediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            this.mediaKey = mediaKey;
            return this;
        }

        public Builder enableDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder withCustomController(DirichletAdCustomController controller) {
            this.customController = controller;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values, so later setter calls do
         * not change configs already built.
         */
        public DirichletAdConfig build() {
            return new DirichletAdConfig(this);
        }
    }
}
