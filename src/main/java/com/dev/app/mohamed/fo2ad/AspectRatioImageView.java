/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio: the height follows the
 * width, the width follows the height, or the image is scaled to fit inside both. The available
 * box is the incoming measure spec minus padding, optionally capped to a fraction of a named
 * ancestor's size. When there is no drawable, no drive mode, or no positive intrinsic size on the
 * axis used, normal ImageView measuring applies unchanged.
 */
package com.dev.app.mohamed.fo2ad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Attributes are read once in the constructor and kept in final fields, so changing the mode or
 * ratios means inflating a new view.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean m_widthDriven;

  private final boolean m_heightDriven;

  /**
   * Fraction of the referenced ancestor's width that may be used; the default is 1.0.
   */
  private final double m_widthRatio;

  private final double m_heightRatio;

  /**
   * Stays -1 when no referenceView attribute is given, which turns off the ancestor cap in
   * onMeasure.
   */
  private final int m_referenceViewId;

  public AspectRatioImageView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // bit 1: height follows width, bit 2: width follows height
    final int drive = a.getInt(R.styleable.AspectRatioImageView_driveMode, 0);
    // A driveMode of 3 sets both flags, which selects the fit-inside branch of onMeasure.
    m_widthDriven = (drive & 1) == 1;
    m_heightDriven = (drive & 2) == 2;
    m_referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
    m_widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    m_heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
    final int horzPadding = getPaddingLeft() + getPaddingRight();
    final int vertPadding = getPaddingTop() + getPaddingBottom();
    // Content-box limits; these can go negative when the padding is larger than the spec size.
    double maxWidth = widthSpecSize - horzPadding;
    double maxHeight = heightSpecSize - vertPadding;

    // Limit the available size to a fraction of the referenced ancestor's size
    if (m_referenceViewId != -1 && (m_widthRatio != 1.0 || m_heightRatio != 1.0)) {
      // The walk ends at the top view, whose parent (the window's root) is no View.
      for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
        final View v = (View) p;
        if (v.getId() == m_referenceViewId) {
          final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
          if (null != layoutParams) {
            // A fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are negative, so they fall
            // back to the measured size. Example: a reference width of 1000, widthRatio 0.5 and
            // padding 20 give availWidth 480, which lowers maxWidth only if maxWidth was larger.
            final int refWidth = layoutParams.width > 0 ? layoutParams.width : v.getMeasuredWidth();
            final int refHeight = layoutParams.height > 0 ? layoutParams.height : v.getMeasuredHeight();
            final double availWidth = (refWidth * m_widthRatio) - horzPadding;
            final double availHeight = (refHeight * m_heightRatio) - vertPadding;
            if (availWidth > 0 && maxWidth > availWidth) {
              maxWidth = availWidth;
            }
            if (availHeight > 0 && maxHeight > availHeight) {
              maxHeight = availHeight;
            }
          }
          // Only the nearest ancestor with the id counts, and it is used even when it has no
          // layout params.
          break;
        }
      }
    }
    final Drawable d = getDrawable();
    if (null != d) {
      if (m_widthDriven && m_heightDriven) {
        final double intrinsicWidth = d.getIntrinsicWidth();
        final double intrinsicHeight = d.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1 here, so they take the plain ImageView
        // measurement.
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
          final double xScale = Math.abs(maxWidth / intrinsicWidth);
          final double yScale = Math.abs(maxHeight / intrinsicHeight);
          // The smaller scale keeps both sides inside the box. Example: a 300x300 box and a
          // 600x400 drawable give scales of 0.5 and 0.75, so the view becomes 300x200 plus
          // padding.
          final double scale = Math.min(xScale, yScale);
          // Adding 0.5 before the int cast rounds the positive size to the nearest pixel.
          final int width = ((int) ((intrinsicWidth * scale) + 0.5)) + horzPadding;
          final int height = ((int) ((intrinsicHeight * scale) + 0.5)) + vertPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (m_widthDriven) {
        final double intrinsicWidth = d.getIntrinsicWidth();
        if (intrinsicWidth > 0) {
          // Height follows width, and the width spec keeps its mode with the capped width. Example:
          // maxWidth 300 with an intrinsic size of 600x400 gives a height of 200 plus vertical
          // padding.
          final int height = ((int) (0.5 + maxWidth * d.getIntrinsicHeight() / intrinsicWidth)) + vertPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(maxWidth) + horzPadding, widthSpecMode), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (m_heightDriven) {
        final double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicHeight > 0) {
          final int width = ((int) (0.5 + maxHeight * d.getIntrinsicWidth() / intrinsicHeight)) + horzPadding;
          // Mirrors the width-driven branch: the width is derived from maxHeight, and the height
          // spec keeps its original mode.
          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) Math.round(maxHeight) + vertPadding, heightSpecMode));
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
