/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. Attributes read once in
 * the constructor choose whether width, height or both drive the size. They can also name an
 * ancestor by id whose size, scaled by widthRatio and heightRatio, caps the space available.
 * onMeasure takes the content box from the specs, shrinks it by that cap, and then passes an exact
 * spec for the derived dimension. With no drawable, no fit bit, or a non-positive intrinsic size,
 * it falls back to ImageView's own measuring.
 */
package com.fennelix.tahsin.quran.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final double widthRatio;
    private final double heightRatio;
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int ratioParentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
        // fit is a bit mask: bit 1 fits width, bit 2 fits height, both set fits inside both.
        this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // A value of -1 means no ancestor is named. Ratios default to 1.0, and when both are 1.0
        // the ancestor cap is skipped.
        this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        // Every value is copied into final fields before recycle, because the TypedArray must not
        // be read afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingHorz = this.getPaddingLeft() + this.getPaddingRight();
        int paddingVert = this.getPaddingTop() + this.getPaddingBottom();
        double maxW = MeasureSpec.getSize(widthMeasureSpec) - paddingHorz;
        double maxH = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;
        // limit the available size by a fraction of the configured ancestor's size
        if (this.ratioParentId != -1 && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
            ViewParent p;
            // Walks up the parent chain and stops at the first ancestor whose id equals
            // ratioParentId.
            for(p = this.getParent(); p != null; p = ((View)p).getParent()) {
                if (((View)p).getId() == this.ratioParentId) {
                    break;
                }
            }

            if (p != null) {
                ViewGroup.LayoutParams pp = ((View)p).getLayoutParams();
                if (pp != null) {
                    // A fixed positive layout size is used first. match_parent, wrap_content and 0
                    // fall back to the ancestor's measured size. Example: pw=1000, widthRatio=0.5
                    // and 20px of padding give parentW=480.
                    int pw = pp.width > 0 ? pp.width : ((View)p).getMeasuredWidth();
                    int ph = pp.height > 0 ? pp.height : ((View)p).getMeasuredHeight();
                    double parentW = pw * this.widthRatio - paddingHorz;
                    double parentH = ph * this.heightRatio - paddingVert;
                    // The cap can only shrink the available size, never grow it, and a
                    // non-positive cap is ignored.
                    if (parentW > 0.0D && maxW > parentW) {
                        maxW = parentW;
                    }
                    if (parentH > 0.0D && maxH > parentH) {
                        maxH = parentH;
                    }
                }
            }
        }

        Drawable d = this.getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (this.fitWidth && this.fitHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                if (dw > 0.0D && dh > 0.0D) {
                    // Scaling by the smaller ratio keeps the image inside both bounds. Example:
                    // maxW=300, maxH=400 and a 100x50 drawable give s=min(3,8)=3, so the content
                    // is 300x150.
                    double s = Math.min(Math.abs(maxW / dw), Math.abs(maxH / dh));
                    dw *= s;
                    dh *= s;
                    // +0.5 rounds to the nearest pixel before padding is added back.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dw + 0.5D) + paddingHorz, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(dh + 0.5D) + paddingVert, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.fitWidth) {
                double dw = d.getIntrinsicWidth();
                if (dw > 0.0D) {
                    // Height follows the available width while the width spec passes through
                    // unchanged. Example: maxW=300 and a 200x100 drawable give dh=150.
                    double dh = maxW * d.getIntrinsicHeight() / dw;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5D + dh) + paddingVert, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.fitHeight) {
                double dh = d.getIntrinsicHeight();
                if (dh > 0.0D) {
                    // This mirrors the fitWidth case: width follows the available height, and the
                    // height spec passes through unchanged.
                    double dw = maxH * d.getIntrinsicWidth() / dh;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5D + dw) + paddingHorz, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

    }
}
