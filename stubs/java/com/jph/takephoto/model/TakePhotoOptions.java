// Stand-in for TakePhoto's TakePhotoOptions (com.jph.takephoto.model).
package com.jph.takephoto.model;

public class TakePhotoOptions {
    private final boolean withOwnGallery;

    private TakePhotoOptions(boolean withOwnGallery) {
        this.withOwnGallery = withOwnGallery;
    }

    /** True: pick in the device's gallery app (ACTION_PICK); false: in the system's document chooser. */
    public boolean isWithOwnGallery() {
        return withOwnGallery;
    }

    public static class Builder {
        private boolean withOwnGallery;

        public Builder setWithOwnGallery(boolean withOwnGallery) {
            this.withOwnGallery = withOwnGallery;
            return this;
        }

        public TakePhotoOptions create() {
            return new TakePhotoOptions(withOwnGallery);
        }
    }
}
