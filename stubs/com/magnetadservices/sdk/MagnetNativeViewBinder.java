// Stand-in for the Magnet ad SDK's MagnetNativeViewBinder (the Magnet SDK is not served here):
// the ids of the views a native ad fills in.
package com.magnetadservices.sdk;

public class MagnetNativeViewBinder {

    private final int adIndicativeId;
    private final int iconImageId;
    private final int titleId;
    private final int imageId;
    private final int callToActionId;

    private MagnetNativeViewBinder(Builder builder) {
        this.adIndicativeId = builder.adIndicativeId;
        this.iconImageId = builder.iconImageId;
        this.titleId = builder.titleId;
        this.imageId = builder.imageId;
        this.callToActionId = builder.callToActionId;
    }

    public static class Builder {
        private int adIndicativeId;
        private int iconImageId;
        private int titleId;
        private int imageId;
        private int callToActionId;

        public Builder adIndicativeId(int id) {
            this.adIndicativeId = id;
            return this;
        }

        public Builder iconImageId(int id) {
            this.iconImageId = id;
            return this;
        }

        public Builder titleId(int id) {
            this.titleId = id;
            return this;
        }

        public Builder imageId(int id) {
            this.imageId = id;
            return this;
        }

        public Builder callToActionId(int id) {
            this.callToActionId = id;
            return this;
        }

        /** A native ad needs at least its title view. */
        public MagnetNativeViewBinder build() throws BadImplementationException {
            if (titleId == 0)
                throw new BadImplementationException("titleId is not set");
            return new MagnetNativeViewBinder(this);
        }
    }
}
