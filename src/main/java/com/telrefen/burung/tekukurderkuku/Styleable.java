package com.telrefen.burung.tekukurderkuku;

/**
 * The styleable attribute arrays that custom views read.
 */
final class Styleable {

    private Styleable() {
    }

    static final class Attrs {

        private Attrs() {
        }

        /**
         * Indices: 0 fit, 1 heightRatio, 2 referenceView, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
