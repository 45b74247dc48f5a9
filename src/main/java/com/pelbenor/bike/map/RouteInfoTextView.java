/*
 * Draws a price-style label in a custom view: the value and its unit side by side, centered on one
 * row, with the description centered on a second row below. XML attributes can replace the
 * defaults at construction, and setValue can replace the value later. onMeasure sizes the view
 * from the text bounds whenever a dimension is not fixed. onDraw lays out both rows again from
 * fresh bounds on each pass, using one shared Paint whose size and color are switched before every
 * measure and draw.
 */
package com.pelbenor.bike.map;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pelbenor.bike.R;

public class RouteInfoTextView extends View {
    private String value="1.0", unit="元", description="每30分钟";//1.0元 每30分钟/次
    private int valueColor=0xffff0000, unitColor=0xff888888, descriptionColor=0xff888888;
    /**
     * Text sizes go straight to Paint.setTextSize, so they are pixels, not sp.
     */
    private int valueSize=30, unitSize=20, descriptionSize=20;
    private Paint paint;
    private Rect mBounds;

    /**
     * Sets the value text and redraws the view.
     */
    public void setValue(String value) {
        this.value = value;
        // requestLayout is needed as well as invalidate because the measured size depends on the
        // text; invalidate alone would redraw at the old size.
        requestLayout();
        invalidate();
    }
    public RouteInfoTextView(Context context) {
        this(context, null);
    }
    public RouteInfoTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public RouteInfoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Edit mode is the layout preview, where attributes are not read and the defaults show.
        if (!isInEditMode()) {
            readAttributes(context, attrs, defStyleAttr);
        }
        init();
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RouteInfoTextView, defStyleAttr, 0);
        int resourceId;
        for (int i = 0, n = a.length(); i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.RouteInfoTextView_value:
                    resourceId = a.getResourceId(attr, 0);
                    // A positive resource id means the attribute referred to a string resource,
                    // which is looked up; otherwise the literal text is taken.
                    if (resourceId > 0) {
                        value = getResources().getString(resourceId);
                    } else {
                        value=a.getString(attr);
                    }
                    break;
                case R.styleable.RouteInfoTextView_unit:
                    resourceId = a.getResourceId(attr, 0);
                    if (resourceId > 0) {
                        unit=getResources().getString(resourceId);
                    } else {
                        unit=a.getString(attr);
                    }
                    break;
                case R.styleable.RouteInfoTextView_description:
                    resourceId = a.getResourceId(attr, 0);
                    if (resourceId > 0) {
                        description = getResources().getString(resourceId);
                    } else {
                        description=a.getString(attr);
                    }
                    break;
                default:
                    break;
            }
        }
        // The TypedArray must be recycled once read so the framework can reuse it.
        a.recycle();
    }

    private void init(){
        paint=new Paint();
        paint.setAntiAlias(true);
        mBounds=new Rect();
    }
    private int heightMeasureSpec;
    private int widthMeasureSpec;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.widthMeasureSpec=widthMeasureSpec;
        this.heightMeasureSpec=heightMeasureSpec;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int mWidth = widthSize, mHeight = heightSize;
        // When the parent does not fix the width, it becomes the widest of the three texts plus
        // padding and 20 px; e.g. widths 40, 25 and 70 with no padding give 90.
        if (widthMode != MeasureSpec.EXACTLY) {
            paint.setTextSize(valueSize);
            paint.getTextBounds(value, 0, value.length(), mBounds);
            float textWith = mBounds.width();
            paint.setTextSize(unitSize);
            paint.getTextBounds(unit, 0, unit.length(), mBounds);
            textWith = textWith > mBounds.width() ? textWith : mBounds.width();
            paint.setTextSize(descriptionSize);
            paint.getTextBounds(description, 0, description.length(), mBounds);
            textWith = textWith > mBounds.width() ? textWith : mBounds.width();
            mWidth = (int) (getPaddingLeft() + textWith + getPaddingRight() + 20);//20的误差
        }
        // Height stacks the three text heights with 15 and 10 px gaps plus padding; heights 22, 15
        // and 15 with no padding give 22+15+15+15+10 = 77.
        if (heightMode != MeasureSpec.EXACTLY) {
            float textHeight = 0;
            paint.setTextSize(valueSize);
            paint.getTextBounds(value, 0, value.length(), mBounds);
            textHeight = mBounds.height();
            paint.setTextSize(unitSize);
            paint.getTextBounds(unit, 0, unit.length(), mBounds);
            textHeight += mBounds.height() + 15;
            paint.setTextSize(descriptionSize);
            paint.getTextBounds(description, 0, description.length(), mBounds);
            textHeight += mBounds.height() + 10;
            mHeight = (int) (getPaddingTop() + textHeight + getPaddingBottom());
        }
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(valueColor);
        paint.setTextSize(valueSize);
        Rect mValueBound = new Rect(), mUnitBound = new Rect();
        paint.getTextBounds(value, 0, value.length(), mValueBound);
        paint.setTextSize(unitSize);
        paint.getTextBounds(unit, 0, unit.length(), mUnitBound);
        // Size goes back to valueSize because measuring the unit changed it and the value is drawn
        // first.
        paint.setTextSize(valueSize);

        /**
         * 计算第一排的宽高和合适的偏移
         */
        int height;
        // The first row's baseline is the taller of the two bounds, which keeps the larger text
        // from starting above the top edge.
        if (mValueBound.height() > mUnitBound.height()) {
            height = mValueBound.height();
        } else {
            height = mUnitBound.height();
        }
        // Centers value and unit as one block; with a view width of 200 and bound widths 40 and
        // 20, xValue = 100 - 30 = 70 and the unit then starts at 70+40+5 = 115.
        int xValue = getWidth() / 2 - (mValueBound.width() + mUnitBound.width()) / 2;
        canvas.drawText(value, xValue, height, paint);
        paint.setColor(unitColor);
        paint.setTextSize(unitSize);
        // The unit's x uses the value's width measured at valueSize; the unit bound was measured
        // at unitSize, the size it is drawn at.
        int xUnit = mValueBound.width() + xValue + 5;
        canvas.drawText(unit, xUnit, height, paint);
        paint.setColor(descriptionColor);
        Rect mDesBound = new Rect();
        paint.setTextSize(descriptionSize);
        paint.getTextBounds(description, 0, description.length(), mDesBound);
        // The description's baseline sits its own height plus 10 px below the first row's
        // baseline, and it is centered on its own width.
        int yDes = mDesBound.height() + height + 10;
        canvas.drawText(description, getWidth() / 2 - mDesBound.width() / 2, yDes, paint);
    }
}
