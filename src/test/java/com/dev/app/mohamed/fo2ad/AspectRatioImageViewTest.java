/*
 * Robolectric tests of AspectRatioImageView's measuring. Each uses a 200 by 100 drawable, so a
 * width-driven height is half the width. They build the view's attributes with Robolectric's
 * attribute-set builder, measure with explicit specs and check the measured size. One test puts an
 * ancestor carrying the referenced id above the view to cap its space; another gives a reference
 * id that no ancestor carries.
 */
package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  /**
   * Created but not set up; used only as a context for views that are never shown.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).get();

  /**
   * Every view gets the same 2:1 drawable, so the expected heights are half the widths.
   */
  private AspectRatioImageView view(final AttributeSet attrs) {
    final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
    final ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(200);
    drawable.setIntrinsicHeight(100);
    view.setImageDrawable(drawable);
    return view;
  }

  @Test
  public void heightFollowsWidthByTheDrawablesRatio() {
    final AspectRatioImageView view = view(Robolectric.buildAttributeSet()
        .addAttribute(R.attr.driveMode, "width").build());
    // Exactly 300 wide, with up to 1000 high available: width drives, so the height is 300 × 100 /
    // 200 = 150.
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
    assertEquals(300, view.getMeasuredWidth());
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void referencedAncestorCapsTheSpaceToItsFraction() {
    final FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(android.R.id.list);
    // This ancestor carries the referenced id and is 1000 wide, so with widthRatio 0.5 the view
    // may use at most 500.
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
    final FrameLayout parent = new FrameLayout(activity);
    ancestor.addView(parent);
    // Both sides driven, or height following width: the capped width is the width the view takes.
    for (final String drive : new String[] {"width|height", "width"}) {
      final AspectRatioImageView view = view(Robolectric.buildAttributeSet()
          .addAttribute(R.attr.driveMode, drive)
          .addAttribute(R.attr.widthRatio, "0.5")
          .addAttribute(R.attr.referenceView, "@android:id/list").build());
      parent.addView(view);
      // The parent offers exactly 800, more than the cap of 500, so the cap decides: width 500
      // and, from the 2:1 drawable, height 250.
      view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
      // The drive mode is the assertion message, so a failure names the mode that broke.
      assertEquals(drive, 500, view.getMeasuredWidth());
      assertEquals(drive, 250, view.getMeasuredHeight());
    }
  }

  @Test
  public void aReferenceThatIsNoAncestorLeavesTheSpaceAsItIs() {
    final AspectRatioImageView view = view(Robolectric.buildAttributeSet()
        .addAttribute(R.attr.driveMode, "width")
        .addAttribute(R.attr.widthRatio, "0.5")
        .addAttribute(R.attr.referenceView, "@android:id/list").build());
    // Here the referenced id is not set on the parent, so the space is left as offered and the
    // result matches the first test: 300 by 150.
    final Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
    final FrameLayout parent = new FrameLayout(shown);
    parent.addView(view);
    shown.setContentView(parent);
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
    assertEquals(300, view.getMeasuredWidth());
    assertEquals(150, view.getMeasuredHeight());
  }
}
