/*
 * Draws a horizontal rounded bar with averageCount evenly spaced ticks labelled 0 to
 * averageCount-1, plus a larger circle over the selected tick. Colours, tick count and whether
 * small tick circles are drawn come from styled attributes, and every size derives from a 4dp bar
 * height. A press maps its x position to a tick in selectTickAt, which stores it in clickIndex,
 * tells the listener and redraws. setClickIndex sets the selection from outside without notifying
 * the listener.
 */
package com.pelvalix.record.ing.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelvalix.record.ing.AttrIds;

import base.common.ui.util.DimenUtils;

public class AverageBar extends View
{

	private Paint mPaint;

	//设置进度条
	RectF rectF;
	//高度
	private float barHeight;
	//进度条的底色
	private int backgroundColor =Color.GRAY;
	//默认圆点高度
	private float circleRadius ;
	//默认圆点颜色
	private int circleColor;
	//加粗圆点高度
	private float bigCircleRadius ;
	//加粗圆点颜色
	private int selectCircleColor;
	//刻度颜色
	private int textColor;
	//底部文字字体大小
	private float textSize;
	//底部刻度个数
	private int averageCount;
	//是否画circle
	private boolean drawBarCircle;
	//当前点击位置
	private int clickIndex = -1;

	public AverageBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public AverageBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * averageCount must stay above zero, because onDraw and selectTickAt divide the width by it;
	 * circleRadius equals barHeight and bigCircleRadius is twice that.
	 */
	private void init(Context context, AttributeSet attrs)
	{
		final TypedArray attr = context.obtainStyledAttributes(attrs, AttrIds.AVERAGE_BAR);
		circleColor = attr.getColor(2, Color.parseColor("#227345"));
		selectCircleColor = attr.getColor(5, Color.WHITE);
		backgroundColor = attr.getColor(1, Color.parseColor("#227345"));
		textColor = attr.getColor(6, Color.BLACK);
		averageCount = attr.getInt(0, 5);
		drawBarCircle = attr.getBoolean(3, false);
		attr.recycle();

		mPaint = new Paint();
		rectF = new RectF();

		barHeight = DimenUtils.dp(4);
		textSize = DimenUtils.sp(context, 11);
		circleRadius = barHeight;
		bigCircleRadius  = circleRadius * 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getMeasuredWidth();
		// padding works out to barHeight, so with barHeight b the bar spans b to 2b vertically and
		// each circle centre, at padding + circleRadius / 2, lands at 1.5b, the bar's middle.
		float padding = bigCircleRadius / 2;

		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(3);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(Color.TRANSPARENT);
		mPaint.setShader(null);

		mPaint.setColor(backgroundColor);
		mPaint.setStyle(Paint.Style.FILL);
		rectF.set(0, padding, width , padding + barHeight);
		canvas.drawRoundRect(rectF, circleRadius, circleRadius, mPaint);

		mPaint.setStrokeWidth(1);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setShader(null);
		//画刻度
        Rect rect = new Rect();
		for (int i = 0; i < averageCount; i++) {
			// getWidth()/averageCount divides integers before the multiply, exactly as
			// selectTickAt does, so drawn ticks and touch slots line up.
			float centerX = circleRadius + getWidth()/  averageCount * i;
			mPaint.setColor(circleColor);
			if(drawBarCircle){
				canvas.drawCircle(centerX, padding + circleRadius / 2, circleRadius, mPaint);
			}
			String number = i + "";
			mPaint.setTextSize(textSize);
			mPaint.getTextBounds(number, 0, number.length(), rect);
			mPaint.setColor(textColor);
			// The label is centred under its tick by its measured bounds, and its baseline sits
			// one big-circle diameter plus the text height below the bar top.
			canvas.drawText(number, centerX - rect.width() / 2, padding + bigCircleRadius * 2 + rect.height(), mPaint);
		}
		//画当前选中的点
		int drawIndex = clickIndex == -1? 0 : clickIndex;
		float centerX = circleRadius + getWidth()/  averageCount * drawIndex;
		mPaint.setColor(selectCircleColor);
		canvas.drawCircle(centerX, padding + circleRadius / 2, bigCircleRadius, mPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int width = 0;
		switch(widthMode)
		{
			case MeasureSpec.AT_MOST:
			case MeasureSpec.EXACTLY:
				width = widthSize;
				break;
			case MeasureSpec.UNSPECIFIED:
				width = 0;
				break;
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int height = 0;
		switch (heightMode)
		{
			case MeasureSpec.AT_MOST:
			case MeasureSpec.UNSPECIFIED:
				// Without an exact height the view asks for two big-circle diameters plus two text
				// sizes, e.g. bigCircleRadius 16 and textSize 22 give 32 + 44 = 76.
				height = (int) (bigCircleRadius * 2 + textSize * 2);
				break;
			case MeasureSpec.EXACTLY:
				height = heightSize;
				break;
		}
		setMeasuredDimension(width, height);
	}
	private float thumbSeekDistance = 0;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		// Only ACTION_DOWN selects; returning true for every event keeps the gesture coming here,
		// though moves and lifts change nothing.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				thumbSeekDistance = x;
				selectTickAt(x);
				break;
		}
		return true;
	}

	//根据点击位置判断点击的刻度
	private void selectTickAt(float x) {
		float perWidth = getWidth()/ averageCount;
		// Slots are centred on the ticks as drawn, e.g. width 500, 5 ticks and circleRadius 4:
		// i=0 covers x in (-46,54), i=1 covers (54,154). Presses on an exact boundary or outside
		// every slot change nothing.
		for (int i = 0; i < averageCount; i++) {
			float centerX = circleRadius + perWidth * i;
			if(x < centerX + perWidth / 2 && x > centerX - perWidth / 2){
				// The first slot containing x wins; the listener may be null, and invalidate makes
				// onDraw move the big circle.
				clickIndex = i ;
				if(listener != null){
					listener.onIndexSelected(i);
				}
				invalidate();
				break;
			}

		}
	}
	private OnSeekClickListener listener;
	//外部修改位置
	public void setClickIndex(int clickIndex) {
		this.clickIndex = clickIndex;
		invalidate();
	}

	public void setListener(OnSeekClickListener listener) {
		this.listener = listener;
	}

	public interface OnSeekClickListener{
		void onIndexSelected(int index);
	}
}
