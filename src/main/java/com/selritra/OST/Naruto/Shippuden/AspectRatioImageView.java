package com.selritra.OST.Naruto.Shippuden;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// ImageView, подгоняющий свои размеры под пропорции изображения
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
		// Attribute 0 is a bit set: 1 turns on width adjustment, 2 height adjustment, and 3 turns
		// on both.
		adjustWidth = (a.getInt(0, 0) & 1) == 1;
		adjustHeight = (a.getInt(0, 0) & 2) == 2;
		// -1 means no ancestor id was given, so no ancestor search takes place.
		targetViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1f);
		heightRatio = a.getFloat(1, 1f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Целевая ширина и высота для ImageView
		double inherentWidth = widthSize;
		double inherentHeight = heightSize;

		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		
		inherentWidth -= hPadding;
		inherentHeight -= vPadding;
		
		// Проверяем, ограничена ли ширина или высота другим представлением
		if (targetViewId != -1 && !(widthRatio == 1f && heightRatio == 1f)) {
			View container = (View)getParent();
			while (container != null) {
				// Поднимаемся по цепочке родителей пока не найдём предка с идентификатором, совпадающим с указанным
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
				// Нужно вычислить правильные размеры для ширины и высоты
				// Если интринсические ширина и высота не заданы, пропускаем эти вычисления
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Рассчитываем масштабный коэффициент для ширины и высоты
					double widthFactor = Math.abs(inherentWidth / intrinsicWidth);
					double heightFactor = Math.abs(inherentHeight / intrinsicHeight);
					// Используем меньший масштабный коэфиициент для масштабирования
					double factor = Math.min(widthFactor, heightFactor);
					// +0.5 rounds to the nearest pixel. Padding is added back because the space
					// above excluded it. EXACTLY makes ImageView take these sizes.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(factor * intrinsicWidth + 0.5d) + hPadding, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(factor * intrinsicHeight + 0.5d) + vPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (adjustWidth) {
				// Ширина сохраняется, высота вычисляется по пропорциям изображения
				// Если интринсическая ширина не задана, пропускаем эти вычисления
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Example: width 300 with a 600x200 image gives height 100. The incoming width
					// spec is passed on unchanged.
					double w = d.getIntrinsicHeight() * inherentWidth / intrinsicWidth; // Используем пропорцию
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(w + 0.5d) + vPadding, MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustHeight) {
				// Высота сохраняется, ширина вычисляется по пропорциям изображения
				// Если интринсическая высота не задана, пропускаем эти вычисления
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Example: height 100 with a 600x200 image gives width 300. The incoming
					// height spec is passed on unchanged.
					double h = d.getIntrinsicWidth() * inherentHeight / intrinsicHeight; // Используем пропорцию
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(h + 0.5d) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
		}
		// Reached with no drawable, no adjust flag, or an unknown intrinsic size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
