package com.mivorio.dev245803.app338311;

/**
 * Names the generated resources that the views read.
 */
public final class AppResources {

    public static final class Styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
