/*
 * Holds a fixed key and a time key. The time key is fetched from the KeyProvider when the object
 * is built. It is fetched again, lazily on read, whenever the attached validator rejects the
 * object. Instances come only from PressureConfigBuilder, because the constructor is private, and
 * the validator is attached afterwards with setValidator.
 */
package config;

import validation.KeyProvider;
import validation.PressureReading;
import validation.ReadingValidator;

/**
 * The elevation service's key, with the time key that goes with it. The time key is taken again
 * from the key provider once the validator no longer accepts this config.
 */
public class PressureConfig implements PressureReading {

    private final byte[] key;
    private final KeyProvider keyProvider;
    /**
     * Optional; while it is null, getTimeKey never renews and keeps the key taken at construction.
     */
    private ReadingValidator validator;
    private long creationTime;
    private byte[] timeKey;

    private PressureConfig(byte[] key, KeyProvider keyProvider) {
        this.key = key;
        this.keyProvider = keyProvider;
        renew();
    }

    /**
     * Resets creationTime together with the time key, so each renewal restarts the age the config
     * reports. Without a provider the time key is an empty array.
     */
    private void renew() {
        creationTime = System.currentTimeMillis();
        timeKey = keyProvider != null ? keyProvider.getKey() : new byte[0];
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setValidator(ReadingValidator validator) {
        this.validator = validator;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getTimeKey() {
        // The validator is asked on every read, so renewal happens only when someone reads the
        // time key, not on a timer.
        if (validator != null && !validator.isValid(this)) {
            renew();
        }
        return timeKey;
    }

    public static class PressureConfigBuilder {

        /**
         * Defaults to an empty array, so build() without setKey gives a config whose key is empty
         * rather than null.
         */
        private byte[] key = new byte[0];
        private KeyProvider keyProvider;

        public void setKey(byte[] key) {
            this.key = key;
        }

        public void setKeyProvider(KeyProvider keyProvider) {
            this.keyProvider = keyProvider;
        }

        public PressureConfig build() {
            return new PressureConfig(key, keyProvider);
        }
    }
}
