package com.selritra.OST.Naruto.Shippuden;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// An ImageView that sizes itself to its image's aspect ratio
public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit set: 1 turns on width adjustment, 2 height adjustment, and 3
		// turns on both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// NO_ID means no ancestor id was given, so no ancestor search takes place.
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_ancestorId, View.NO_ID);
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
		
		// The width and height the ImageView aims at
		double inherentWidth = widthSize;
		double inherentHeight = heightSize;

		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		
		inherentWidth -= hPadding;
		inherentHeight -= vPadding;
		
		// Checks whether an ancestor view bounds the width or height
		if (targetViewId != View.NO_ID && !(widthRatio == 1f && heightRatio == 1f)) {
			View container = (View)getParent();
			while (container != null) {
				// Walks up the parents until the ancestor with the given id is found
				if (container.getId() == targetViewId) {
					ViewGroup.LayoutParams lp = container.getLayoutParams();
					if (lp != null) {
						// A positive fixed layout size wins. Match- or wrap-style values fall back
						// to the size measured in the last pass.
						int containerWidth = (lp.width > 0 ? lp.width : container.getMeasuredWidth());
						int containerHeight = (lp.height > 0 ? lp.height : container.getMeasuredHeight());
						// Example: a container 400 wide with ratio 0.5 and padding 20 gives
						// reqWidth 180.
						double reqWidth = containerWidth * widthRatio - hPadding;
						double reqHeight = containerHeight * heightRatio - vPadding;
						// The ancestor can only shrink the space, never widen it. Zero or negative
						// limits are ignored.
						if (reqWidth > 0 && inherentWidth > reqWidth) {
							inherentWidth = reqWidth;
						}
						if (reqHeight > 0 && inherentHeight > reqHeight) {
							inherentHeight = reqHeight;
						}
					}
					break;
				}
				container = (View)container.getParent();
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				// Both sizes are worked out; without an intrinsic width and height this is
				// skipped
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The scale factors for the width and the height
					double widthFactor = Math.abs(inherentWidth / intrinsicWidth);
					double heightFactor = Math.abs(inherentHeight / intrinsicHeight);
					// The smaller factor scales the image
					double factor = Math.min(widthFactor, heightFactor);
					// +0.5 rounds to the nearest pixel. Padding is added back because the space
					// above excluded it. EXACTLY makes ImageView take these sizes.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(factor * intrinsicWidth + 0.5d) + hPadding, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(factor * intrinsicHeight + 0.5d) + vPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (adjustWidth) {
				// The width stays and the height follows the image's proportions; without an
				// intrinsic width this is skipped
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Example: width 300 with a 600x200 image gives height 100. The incoming width
					// spec is passed on unchanged.
					double height = d.getIntrinsicHeight() * inherentWidth / intrinsicWidth; // keeps the proportion
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(height + 0.5d) + vPadding, MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustHeight) {
				// The height stays and the width follows the image's proportions; without an
				// intrinsic height this is skipped
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Example: height 100 with a 600x200 image gives width 300. The incoming
					// height spec is passed on unchanged.
					double width = d.getIntrinsicWidth() * inherentHeight / intrinsicHeight; // keeps the proportion
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5d) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
		}
		// Reached with no drawable, no adjust flag, or an unknown intrinsic size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
