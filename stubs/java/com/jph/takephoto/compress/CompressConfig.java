// Stand-in for TakePhoto's CompressConfig (com.jph.takephoto.compress): the limits a picked photo is compressed to.
package com.jph.takephoto.compress;

public class CompressConfig {
    private final int maxSize;
    private final int maxPixel;
    private final boolean reserveRaw;

    private CompressConfig(Builder b) {
        maxSize = b.maxSize;
        maxPixel = b.maxPixel;
        reserveRaw = b.reserveRaw;
    }

    /** Largest file size, in bytes. */
    public int getMaxSize() {
        return maxSize;
    }

    /** Largest width or height, in pixels. */
    public int getMaxPixel() {
        return maxPixel;
    }

    /** Whether the uncompressed file is kept. */
    public boolean isReserveRaw() {
        return reserveRaw;
    }

    public static class Builder {
        private int maxSize;
        private int maxPixel;
        private boolean reserveRaw;

        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public Builder setMaxPixel(int maxPixel) {
            this.maxPixel = maxPixel;
            return this;
        }

        public Builder enableReserveRaw(boolean reserveRaw) {
            this.reserveRaw = reserveRaw;
            return this;
        }

        public CompressConfig create() {
            return new CompressConfig(this);
        }
    }
}
