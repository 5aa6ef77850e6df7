package com.dev.app.mohamed.fo2ad;

/**
 * The styleable attribute arrays that the custom views read, taken from the generated R.
 */
final class ViewResources {

  static final class Styleable {

    /** Indices: 0 drive flags, 1 height ratio, 2 reference view id, 3 width ratio. */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private Styleable() {
    }
  }

  private ViewResources() {
  }
}
