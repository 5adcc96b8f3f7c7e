/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the layout
 * attributes once: which dimensions to match, an optional ancestor view id, and the width and
 * height ratios. onMeasure first shrinks the available space to a scaled size of that ancestor,
 * when it is found. It then derives one or both dimensions from the drawable's intrinsic size and
 * passes exact specs to ImageView's own measuring.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  /**
   * Both flags come from the bits of one attribute, so an aspectMatch of 3 sets both and 0 sets
   * neither.
   */
  private final boolean matchWidth, matchHeight;
  private final int referenceViewId;
  private final double widthRatio, heightRatio;


  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context,attrs,0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
    super(context, attrs, defaultStyle);
    TypedArray a = context.obtainStyledAttributes(attrs,
      R.styleable.AspectRatioImageView,
      defaultStyle,0);
    // match flags: bit 1 = width, bit 2 = height
    matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
    matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
    // The value is -1 when the attribute is absent, and onMeasure then skips the ancestor search.
    referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int hPadding = this.getPaddingLeft() + this.getPaddingRight();
    int vPadding = this.getPaddingTop() + this.getPaddingBottom();
    // Padding is taken out here and added back into every spec built below, so the ratio applies
    // to the content area only.
    double maxAvailableWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
    double maxAvailableHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

    // The reference view matters only when an id is set and at least one ratio differs from 1.
    if(referenceViewId!=-1 && (widthRatio!=1 || heightRatio!=1)) {
      // The search climbs from the parent through the ancestors and stops at the first match, so
      // siblings and children are never checked.
      View view = (View)this.getParent();
      while(view!=null) {
        if(view.getId()==referenceViewId) {
          ViewGroup.LayoutParams params = view.getLayoutParams();
          if(params!=null) {
            double maxRefWidth, maxRefHeight;

            // A fixed layout size wins over the measured size. For example, params.width 400,
            // widthRatio 0.5 and hPadding 20 give 400*0.5-20 = 180.
            if(params.width>0) {
              maxRefWidth = (double)(params.width)*widthRatio - hPadding;
            } else {
              maxRefWidth = (double)(view.getMeasuredWidth())*widthRatio - hPadding;
            }
            if(params.height>0) {
              maxRefHeight = (double)(params.height)*heightRatio - vPadding;
            } else {
              maxRefHeight = (double)(view.getMeasuredHeight())*heightRatio - vPadding;
            }

            // limit the available size to the reference view's scaled size
            if(maxRefWidth>0) {
              // The reference can only shrink the available size, never enlarge it.
              if(maxAvailableWidth > maxRefWidth) {
                maxAvailableWidth = maxRefWidth;
              }
            }
            if(maxRefHeight>0) {
              if(maxAvailableHeight > maxRefHeight) {
                maxAvailableHeight = maxRefHeight;
              }
            }
          }
          break;
        }
        view = (View) view.getParent();
      }
    }

    Drawable d = this.getDrawable();

    if(d!=null) {
      // SCALE TO MATCH HEIGHT AND WIDTH
      if(matchWidth && matchHeight) {
        double iw = d.getIntrinsicWidth();
        double ih = d.getIntrinsicHeight();

        if(iw>0 && ih>0) {
          // The smaller ratio makes the image fit both ways. With 300x200 available and a 100x100
          // drawable, scale is min(3, 2) = 2, giving 200x200 plus padding. Adding 0.5 before the
          // int cast rounds to nearest.
          double scale = Math.min(Math.abs(maxAvailableWidth / iw), Math.abs(maxAvailableHeight / ih));
          super.onMeasure(
            MeasureSpec.makeMeasureSpec(hPadding+((int) (iw*scale + 0.5)),MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(vPadding+((int) (ih*scale + 0.5)),MeasureSpec.EXACTLY));
        } else {
          // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no intrinsic
          // size, so those keep the incoming specs.
          super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }
      }

      // SCALE TO FIT WIDTH (USE INTRINSIC HEIGHT)
      else if(matchWidth) {
        double iw = d.getIntrinsicWidth();
        if(iw>0) {
          double ih = d.getIntrinsicHeight();
          // The width spec passes through unchanged and the height follows it. With 300 available
          // width and a 150x100 drawable, the height is 300*100/150 = 200 plus vPadding.
          super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(vPadding+((int) (0.5 + maxAvailableWidth*ih/iw)), MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }
      }

      // SCALE TO FIT HEIGHT (USE INTRINSIC WIDTH)
      else if(matchHeight) {
        double ih = d.getIntrinsicHeight();
        if(ih>0) {
          double iw = d.getIntrinsicWidth();
          // This mirrors the width case: with 200 available height and a 150x100 drawable, the
          // width is 200*150/100 = 300 plus hPadding.
          super.onMeasure(
            MeasureSpec.makeMeasureSpec(hPadding+((int) (0.5 + maxAvailableHeight*iw/ih)),MeasureSpec.EXACTLY),
            heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }
      }

      // USE EXISTING MEASURE SPEC
      else {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }
  }

}
