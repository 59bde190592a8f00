/*
 * Draws a horizontal ruler that the user drags to pick a number between a minimum and maximum, and
 * can send that number to a web service. The value and a pixel offset (value times UNIT, 40 px per
 * whole unit) are kept in step. Drags move the offset, the value is derived from it and clamped,
 * and onDraw renders ticks around the offset with a red marker in the middle. An optional bound
 * TextView both seeds the value and shows it as it changes, listeners hear of each drag that
 * changes it, and save sends the value and then hides the view.
 */
package com.peldazo.lel.graduation_view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.peldazo.lel.APIHelper;
import com.peldazo.lel.R;

import java.util.Locale;

public class GraduationView extends View {
	/**
	 * Called from the touch handler only when a drag changes the value, not from setBoundView.
	 */
	public interface OnChangeListener {
	    void onChange();
    }

    private OnChangeListener onChangeListener = null;
	private APIHelper.NetworkGetTask objAsyncTask = null;
	int SCALE = 6;
	int GAP_BETWEEN_SEGMENTS = 8;
	/**
	 * Pixels per whole unit: five tick gaps of 8 px, so there is one labelled tick every 40 px.
	 */
	int UNIT = GAP_BETWEEN_SEGMENTS * 5;
	int SMALL_SEGMENT_HEIGHT = 8;
	int BIG_SEGMENT_HEIGHT = 20;
	int LABEL_OFFSET = 2;
	float mValue = 60;
	float mMin = 0;
	float mMax = 200;
	float mStep = 0.1f;
	boolean mFloatingPoint = true;
	String mUnit = "kg";
	/**
	 * Set on the first drag that changes the value and never cleared; hasChanged reports it.
	 */
	boolean mChanged = false;
	
	Paint mPaint;
	Paint mCurrentSegment;
	Paint mTextPaint;
	int mTextWidth;
	
	/**
	 * The offset is in pixels: value 60 gives 2400. The constructor sets it from the value.
	 */
	float mScrollOffset = mValue * UNIT;
	GestureDetector mDetector;
	float mDragLastPosition = 0;
	
	TextView mBound = null;
	
	public GraduationView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a;
		a = context.getTheme().obtainStyledAttributes(
				attrs,
		        R.styleable.GraduationView,
		        0, 0);
		
		try {
			// Attributes are read by raw namespace, not from the TypedArray. A missing one keeps
			// its field default, except floatingPoint, which becomes false, and unit, which
			// becomes null. A non-numeric string throws NumberFormatException, and the finally
			// block still recycles the array.
			mStep = parse(attrs.getAttributeValue(
					"http://schemas.android.com/apk/attr/com.peldazo.lel.graduation_view",
	                "step"), mStep);
			mValue = parse(attrs.getAttributeValue(
					"http://schemas.android.com/apk/attr/com.peldazo.lel.graduation_view",
	                "value"), mValue);
			mFloatingPoint = Boolean.parseBoolean(attrs.getAttributeValue(
					"http://schemas.android.com/apk/attr/com.peldazo.lel.graduation_view",
	                "floatingPoint"));
			mMin = parse(attrs.getAttributeValue(
					"http://schemas.android.com/apk/attr/com.peldazo.lel.graduation_view",
	                "min"), mMin);
			mMax = parse(attrs.getAttributeValue(
					"http://schemas.android.com/apk/attr/com.peldazo.lel.graduation_view",
	                "max"), mMax);
			mUnit = attrs.getAttributeValue(
					"http://schemas.android.com/apk/attr/com.peldazo.lel.graduation_view",
	                "unit");
		}
		finally {
		    a.recycle();
		}
		// Recomputed here because the field initializer used the default value 60, before the
		// attribute was read.
		mScrollOffset = mValue * UNIT;
		
		mDetector = new GestureDetector(getContext(), new GestureListener());
		
		setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				// The detector sees every event, but its listener only consumes flings, so
				// scrolling is handled by hand below.
				mDetector.onTouchEvent(event);
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mDragLastPosition = event.getX();
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// scroll faster the larger the drag distance, then clamp to [mMin, mMax]
					float diff = event.getX() - mDragLastPosition;
					float velocity = Math.abs(diff / 4.f);
					float direction = diff / UNIT;
					// The net change is diff·|diff|/160, so speed grows with drag length and keeps
					// the sign of diff. A 40 px drag moves 10 px (0.25 units), and an 80 px drag
					// moves 40 px (one unit).
					mScrollOffset += direction * velocity;
					float old_val = mValue;
					mValue = mScrollOffset / UNIT;
					// Clamping resets the offset as well, so the next drag starts from the bound
					// rather than from beyond it.
					if (mValue < mMin) {
						mValue = mMin;
						mScrollOffset = mMin * UNIT;
					}
					else if (mValue > mMax) {
						mValue = mMax;
						mScrollOffset = mMax * UNIT;
					}
					boolean changed = false;
					if (old_val != mValue) {
						changed = true;
						mChanged = true;
					}
					
					// Each move is measured from the previous event, not from the ACTION_DOWN
					// point.
					mDragLastPosition = event.getX();
					
					if (mBound != null) {
						if (mFloatingPoint) {
							mBound.setText(String.format("%.1f", mValue) + " " + mUnit);
						}
						else {
							mBound.setText(String.format("%d", (int)mValue) + " " + mUnit);
						}
						mBound.invalidate();
					}
					
					postInvalidate();
					
					// Runs after the redraw is posted. A drag held at a bound changes nothing and
					// does not notify.
					if (changed && onChangeListener != null) {
						onChangeListener.onChange();
					}
				}
				
				return true;
			}     
		});
		
		// The paints must exist before the first onDraw.
		init();
	}
	
	/**
	 * A missing attribute keeps the given default.
	 */
	private static float parse(String attribute, float value) {
		return attribute == null ? value : Float.parseFloat(attribute);
	}
	
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}
	}
	
	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xffffffff);
		
		mCurrentSegment = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCurrentSegment.setStyle(Paint.Style.FILL);
		mCurrentSegment.setColor(0xffff0000);
		
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(0xffffffff);
		mTextPaint.setTextSize(12);
	}
	
	public void setBoundView(TextView view) {
		mBound = view;
		// Commas become dots and everything except digits and dots is stripped, so "72,5 kg"
		// yields 72.5 and an offset of 2900.
		mValue = Float.parseFloat(
				view.getText().toString()
				.replaceAll(",", ".")
				.replaceAll("[^\\d.]", ""));
		mScrollOffset = mValue * UNIT;
		postInvalidate();
	}
	
	public void setUnit(String unit) {
		mUnit = unit;
	}
	
	public boolean hasChanged() {
		return mChanged;
	}
	
	protected void onScrollFinished() {
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int chosenWidth = resolveSizeAndState(
				getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(),
				widthMeasureSpec, 1);
		int paddedHeight = MeasureSpec.getSize(chosenWidth) - mTextWidth + getPaddingBottom() + getPaddingTop();
		// The requested height is the resolved width minus mTextWidth.
		int chosenHeight = resolveSizeAndState(
				MeasureSpec.getSize(chosenWidth) - mTextWidth,
				heightMeasureSpec, 0);
		setMeasuredDimension(chosenWidth, chosenHeight);
	}
	
	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		// Draws a window of ruler pixels as wide as the view, centred on the offset; i - start
		// turns a ruler pixel into a screen x. With offset 2400 and width 400, i runs from 2200 to
		// 2599, and both the tick labelled 60 and the red marker land at x 200.
		int start = (int) (mScrollOffset - width/2);
		int end = (int) (mScrollOffset + width/2);
		for (int i = start; i < end; i++) {
			if (i % GAP_BETWEEN_SEGMENTS == 0) {
				if (i % UNIT == 0) {
					canvas.drawLine(
							(i - start),
							height - BIG_SEGMENT_HEIGHT, 
							(i - start) + 1,
							height,
							mPaint);
					// The label is the whole-unit number, drawn 12 px above the big tick and
					// shifted left by LABEL_OFFSET.
					canvas.drawText(
							"" + (i / UNIT),
							(i - start) - LABEL_OFFSET,
							height - BIG_SEGMENT_HEIGHT - 12,
							mTextPaint);
				}
				else {
					canvas.drawLine(
							(i - start),
							height - SMALL_SEGMENT_HEIGHT, 
							(i - start) + 1,
							height,
							mPaint);
				}
			}
			if (i == (int)mScrollOffset) {
				canvas.drawLine(
						(i - start),
						height - BIG_SEGMENT_HEIGHT - 2,
						(i - start) + 1,
						height,
						mCurrentSegment);
			}
		}
	}
	
	public void open() {
		setVisibility(VISIBLE);
	}
	
	public void close() {
		setVisibility(GONE);
	}
	
	public void save(final String url, final String parameter_name) {
		final String full_url = APIHelper.domain + url;
		final String query;
		if (mFloatingPoint) {
			// Locale.US forces a dot as decimal separator in the request, e.g. "weight=72.5",
			// whereas the bound TextView is formatted in the default locale.
			query = parameter_name + "=" + String.format(Locale.US, "%.1f", mValue);
		}
		else {
			query = parameter_name + "=" + String.format("%d", (int)mValue);
		}
		// The context must be an Activity, or this cast throws ClassCastException.
		final Activity activity = (Activity) getContext();
		// The Handler is created on the calling thread, so loadingDone runs on that thread's
		// looper once the request returns.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				APIHelper.loadingDone();
            }
		};
		final Thread thread = new Thread(){
	        public void run() {
				APIHelper.putToWebService(
						activity,
						full_url + query);
				handler.sendEmptyMessage(0);
	        }
		};
	    APIHelper.loadingStart(activity);
	    thread.start();
		// Hides the view at once; the request keeps running on the background thread.
		close();
	}
	
	public void setOnChangeListener(OnChangeListener listener) {
		onChangeListener = listener;
	}

    public float getValue() {
        return mValue;
    }
}
