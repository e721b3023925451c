/*
 * Draws a full-screen loading indicator: a black background, a centered text label and three white
 * dots that bob vertically. The text size and the screen size fix every position once, in the
 * constructor. Each dot's y is driven by its own endlessly repeating ObjectAnimator through a
 * Property that writes into the Point list, and every animation frame invalidates the drawable. A
 * bounds change restarts the three animators staggered by 100 ms, which puts the dots out of phase
 * as a wave.
 */
package com.brilavan.pay;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Property;
import android.view.animation.CycleInterpolator;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class LodingDrawable extends Drawable implements Animatable {

    private int mTextWidth;
    private int mDrawTextBottom;
    private int mDrawTextLeft;
    private Paint mTextPaint;
    private String mDrawText;
    private List<Point> mPointList;
    private Paint mPointPaint;
    private List<Property<LodingDrawable, Integer>> mPropertyList;
    private List<ValueAnimator> mValueAnimatorList;
    private static final long POINT_ANIMATION_DURATION = 800;
    private int mTextHeight;
    private int mPointRadius = 8;
    private int mPointDivideWidth = 30;

    @IntDef({PointPosition.POINT_ONE, PointPosition.POINT_TWO, PointPosition.POINT_THREE})
    private @interface PointPosition{
        int POINT_ONE = 0;
        int POINT_TWO = 1;
        int POINT_THREE = 2;

    }

    /**
     * The order matters here. measureText runs inside initTextPaint and must come first, because
     * initPoint and initAnimator read the measured width, height, left edge and baseline, which
     * would otherwise still be 0.
     */
    public LodingDrawable(Activity activity, String drawText){
        mDrawText = drawText;
        initTextPaint(activity);
        initPoint();
        initAnimator();
    }


    /**
     * CycleInterpolator(1) turns each 800 ms pass into one sine period, so the fraction goes 0, 1,
     * 0, -1, 0. The dot swings past both ends of its nominal range and finishes each pass at the
     * start value.
     */
    private ObjectAnimator createAnimator(PropertyValuesHolder pointAnimatorProperty) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pointAnimatorProperty);
        objectAnimator.setDuration(POINT_ANIMATION_DURATION);

        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                invalidateSelf();
            }
        });

        objectAnimator.setInterpolator(new CycleInterpolator(1.0f));
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        return objectAnimator;
    }


    /**
     * Binds one dot index into a Property so the ObjectAnimator reads and writes that dot's y
     * through getPointY and setPointY.
     */
    private Property<LodingDrawable, Integer> createProperty(@PointPosition int pointPosition) {
        return new Property<LodingDrawable, Integer>(Integer.class, "pointY") {
            @Override
            public Integer get(LodingDrawable lodingDrawable) {
                return lodingDrawable.getPointY(pointPosition);
            }

            @Override
            public void set(LodingDrawable lodingDrawable, Integer integer) {
                lodingDrawable.setPointY(integer, pointPosition);
            }
        };
    }


    private void initAnimator() {
        mPropertyList = new ArrayList<>();

        // 创建三个点的属性动画
        mPropertyList.add(createProperty(PointPosition.POINT_ONE));
        mPropertyList.add(createProperty(PointPosition.POINT_TWO));
        mPropertyList.add(createProperty(PointPosition.POINT_THREE));

        mValueAnimatorList = new ArrayList<>();

        // The range uses integer tenths of the text height. A height of 50 gives 5, so the nominal
        // values are bottom-25 to bottom-15, and with the sine cycle y really spans bottom-35 to
        // bottom-15. All three dots share this range; only their start time differs.
        mValueAnimatorList.add(createAnimator(PropertyValuesHolder.ofInt(mPropertyList.get(0), mDrawTextBottom - (mTextHeight / 10) * 5, mDrawTextBottom - (mTextHeight / 10) * 3)));
        mValueAnimatorList.add(createAnimator(PropertyValuesHolder.ofInt(mPropertyList.get(1), mDrawTextBottom - (mTextHeight / 10) * 5, mDrawTextBottom - (mTextHeight / 10) * 3)));
        mValueAnimatorList.add(createAnimator(PropertyValuesHolder.ofInt(mPropertyList.get(2), mDrawTextBottom - (mTextHeight / 10) * 5, mDrawTextBottom - (mTextHeight / 10) * 3)));

    }


    private void initPoint() {
        mPointList = new ArrayList<>();
        // The dots sit 30, 60 and 90 px right of the text's right edge, on the text baseline. For
        // example, left 340 and width 300 put them at x 670, 700 and 730.
        mPointList.add(new Point(mDrawTextLeft + mTextWidth + mPointDivideWidth, mDrawTextBottom, mPointRadius));
        mPointList.add(new Point(mDrawTextLeft + mTextWidth + mPointDivideWidth * 2, mDrawTextBottom, mPointRadius));
        mPointList.add(new Point(mDrawTextLeft + mTextWidth + mPointDivideWidth * 3, mDrawTextBottom, mPointRadius));
        mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointPaint.setStyle(Paint.Style.FILL);
        mPointPaint.setColor(Color.WHITE);
        mPointPaint.setAntiAlias(false);
        mPointPaint.setStrokeCap(Paint.Cap.ROUND);
    }


    private void initTextPaint(Activity activity) {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(70);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStrokeWidth(7);
        mTextPaint.setStrokeCap(Paint.Cap.ROUND);
        measureText(activity);
    }


    private void measureText(Activity activity) {
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(mDrawText, 0, mDrawText.length() , bounds);
        mTextWidth = bounds.width();
        mTextHeight = bounds.height();
        // Centers the text horizontally, then shifts it 50 px left. A screen 1080 wide and text
        // 300 wide give left 340. The y value is the drawText baseline, placed half the text
        // height above the middle of the screen.
        mDrawTextLeft = UiHelper.getScreenWidth(activity)/ 2 - mTextWidth/ 2 - 50;
        mDrawTextBottom = UiHelper.getScreenHeight(activity)/ 2 - mTextHeight/ 2;
    }


    private void setPointY(int pointYPosition, @PointPosition int pointPosition) {
        // An index out of range is ignored on set and reads as 0 on get.
        if(mPointList != null && mPointList.size() > pointPosition){
            mPointList.get(pointPosition).setY(pointYPosition);
        }
    }

    private int getPointY(int pointPosition) {
        if(mPointList != null && mPointList.size() > pointPosition){
            return mPointList.get(pointPosition).getY();
        }

        return 0;
    }


    private void startAnimatorValue() {
        if(mValueAnimatorList == null){
            return ;
        }
        // Posting to the main looper delays dot i by i*100 ms (0, 100 and 200), so the sine cycles
        // are offset. start() instead launches all three at once, so the dots move together.
        Handler loopAnimatorHandler = new Handler(Looper.getMainLooper());

        for(int i = 0;i < mValueAnimatorList.size();i++){
            int index = i;
            loopAnimatorHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mValueAnimatorList.get(index).start();
                }
            } , i * 100);
        }
    }


    @Override
    public void draw(@NonNull Canvas canvas) {
        // Fills the whole canvas and draws at the screen coordinates measured in the constructor,
        // not at getBounds().
        canvas.drawColor(Color.BLACK);
        canvas.drawText(mDrawText ,mDrawTextLeft, mDrawTextBottom, mTextPaint);

        for(Point point : mPointList){
            canvas.drawCircle(point.getX() , point.getY() , point.getRadius() , mPointPaint);
        }
    }

    @Override
    public void setAlpha(int i) {
        mTextPaint.setAlpha(255);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mTextPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void start() {
        if(mValueAnimatorList != null){
            for(ValueAnimator valueAnimator : mValueAnimatorList){
                valueAnimator.start();
            }
        }
    }

    @Override
    public void stop() {
        if(mValueAnimatorList != null){
            for(ValueAnimator valueAnimator : mValueAnimatorList){
                valueAnimator.end();
            }
        }
    }

    @Override
    public boolean isRunning() {
        // Only the first animator is checked.
        return mValueAnimatorList != null && mValueAnimatorList.get(0).isRunning();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Each bounds change ends the current animation and replays the staggered start, so the
        // dots resume out of phase.
        if(isRunning()){
            stop();
        }
        startAnimatorValue();
    }

    /**
     * A mutable position holder; the animators change only y after construction.
     */
    private class Point {
        private int x;
        private int y;
        private int radius;

        public Point(int x, int y, int radius) {
            this.x = x;
            this.y = y;
            this.radius = radius;
        }

        public int getRadius() {
            return radius;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public void setRadius(int radius) {
            this.radius = radius;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }
    }
}
