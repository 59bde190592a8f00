/*
 * Numeric picker widget that inflates one of two layouts by API level: from Honeycomb on, a
 * platform NumberPicker with the id number_displayer; below it, a TextView with add and sub
 * buttons. setBounds stores the range and calls init, which wires the views for the current
 * platform. Decimal values come either from captureFloats, which turns the picker's positions into
 * tenth steps with text labels, or from a second picker set with setDecimalsView that supplies the
 * tenths digit. Value changes go to a NumberPickerViewListener, and an optional CallBack runs with
 * a delay after touches.
 */
package com.peldazo.lel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

public class NumberPickerView extends RelativeLayout {

	private final TextView displayer;
	private Button add;
	private Button sub;
	private int minValue = 0;
	private int maxValue = 1000000000;
	private CallBack callback = null;
	/**
	 * Set while a callback from a move or down touch is waiting, so further such touches queue no
	 * more. The delayed task clears it.
	 */
	private boolean updating = false;
	/**
	 * Set by captureFloats. From then on, picker positions are 1-based indexes into values, not
	 * numbers.
	 */
	private boolean floating = false;
	private String[] values;
	private NumberPickerView decimals = null;
	private NumberPickerViewListener listener = null;

	public NumberPickerView(Context context) {
		this(context, null);
	}

	public NumberPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NumberPickerView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		context.obtainStyledAttributes(attrs, R.styleable.NumberPickerView);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			LayoutInflater.from(context).inflate(R.layout.api11_number_picker_view, this, true);
			// displayer is null from Honeycomb on, so every method branches on the API level and
			// reads the NumberPicker there instead.
			displayer = null;
		} else {
			LayoutInflater.from(context).inflate(R.layout.number_picker_view, this, true);
			displayer = (TextView)findViewById(R.id.number_displayer);
		}
	}

	public void setBounds(int min, int max) {
		minValue = min;
		maxValue = max;
		init();
	}

	public void setDecimalsView(NumberPickerView v) {
		decimals = v;
	}

	public void init() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			setViewsAPI11();
		} else {
			setViews();
		}
	}

	@TargetApi(11)
	public void setViewsAPI11() {
		final NumberPickerView view = this;
		final NumberPicker disp = (NumberPicker)findViewById(R.id.number_displayer);
		disp.setMaxValue(maxValue);
		disp.setMinValue(minValue);
		// Each call to init resets the picker to minValue.
		disp.setValue(minValue);
		disp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (NumberPickerView.this.listener != null) {
					NumberPickerView.this.listener.onValueChange(view, oldVal, newVal);
				}
				// Passing null takes the lift path, which runs the callback 350 ms later, so a
				// change made through the picker behaves like a finger lift.
				NumberPickerView.this.onInterceptTouchEvent(null);
			}
		});
	}

	@SuppressLint("NewApi")
	public void captureFloats() {
		floating = true;
		// One label per tenth step: min 0 and max 5 give (5 - 0) * 10 + 1 = 51 labels.
		String[] values = new String[(maxValue - minValue) * 10 + 1];
		int count = 0;
		String sep = "" + DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
		// The loop is bounded by count, not by the float i, so the array is always filled exactly.
		for (float i = minValue; count < values.length; i += 0.1) {
			String number = new DecimalFormat("#.0").format(i);
			if (!number.contains(sep)) {
				number += sep + "0";
			}
			values[count] = number;
			count++;
		}
		// With min 0 and max 5, maxValue becomes 51 and the picker range is 1 to 51 - 0 = 51.
		// Positions 1..51 then map to values[0..50].
		maxValue = maxValue * 10 + 1;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			final NumberPicker disp = (NumberPicker)findViewById(R.id.number_displayer);
			disp.setDisplayedValues(values);
			disp.setMinValue(1);
			disp.setMaxValue(maxValue - minValue * 10);
		}
		this.values = values;
	}

	public void setOnValueChangeListener(NumberPickerViewListener eventListener) {
		listener = eventListener;
	}

	/**
	 * Each button parses the shown text as an int, adds or subtracts one, writes it back and
	 * notifies the listener. add does nothing while floating is set.
	 */
	public void setViews() {
		sub = (Button)findViewById(R.id.sub);
		add = (Button)findViewById(R.id.add);
		add.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!NumberPickerView.this.floating) {
					final NumberPickerView view = NumberPickerView.this;
					int oldVal = Integer.parseInt(displayer.getText().toString());
					int newVal = oldVal + 1;
					NumberPickerView.this.displayer.setText(newVal + "");
					NumberPickerView.this.displayer.invalidate();
					NumberPickerView.this.displayer.requestLayout();
					if (NumberPickerView.this.listener != null) {
						NumberPickerView.this.listener.onValueChange(view, oldVal, newVal);
					}
				}
			}
		});
		sub.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final NumberPickerView view = NumberPickerView.this;
				int oldVal = Integer.parseInt(displayer.getText().toString());
				int newVal = oldVal - 1;
				NumberPickerView.this.displayer.setText(newVal + "");
				NumberPickerView.this.displayer.invalidate();
				NumberPickerView.this.displayer.requestLayout();
				if (NumberPickerView.this.listener != null) {
					NumberPickerView.this.listener.onValueChange(view, oldVal, newVal);
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (getCallback() != null) {
			final NumberPickerView view = this;
			Runnable task = new Runnable() {
				public void run() {
					view.getCallback().execute(view);
					view.updating = false;
				}
			};
			if (event == null || (event.getAction() == MotionEvent.ACTION_UP && getCallback() != null)) {
				new Handler().postDelayed(task, 350);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
				if (getCallback() != null && !updating) {
					updating = true;
					new Handler().postDelayed(task, 100);
				}
			}
		}
		return false;
	}

	public void setCallback(CallBack cb) {
		callback = cb;
	}

	public CallBack getCallback() {
		return callback;
	}

	public int getValue() {
		// From Honeycomb on, this is the raw picker position, which after captureFloats is the
		// 1-based label index rather than the number.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? ((NumberPicker)findViewById(R.id.number_displayer)).getValue() : Integer.parseInt(displayer.getText().toString());
	}

	public float getFloatValue() {
		float f;
		if (decimals != null) {
			// A whole part of 3 and a decimals picker at 7 give 3 + 7 / 10.0 = 3.7.
			f = (float)(getValue() + decimals.getValue() / 10.0);
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			try {
				// DecimalFormat.parse returns a Long or a Double, so this Float cast throws, and
				// the Long attempt and then the Double attempt follow.
				Float v = (Float)new DecimalFormat("#.0").parse(values[((NumberPicker)findViewById(R.id.number_displayer)).getValue() - 1]);
				return v.floatValue();
			} catch (ParseException e1) {
				e1.printStackTrace();
			} catch (ClassCastException e1) {
				e1.printStackTrace();
				try {
					Long v = (Long)new DecimalFormat("#.0").parse(values[((NumberPicker)findViewById(R.id.number_displayer)).getValue() - 1]);
					return v.longValue() * 1.0f;
				} catch (ParseException e2) {
					e2.printStackTrace();
				} catch (ClassCastException e2) {
					try {
						Double v = (Double)new DecimalFormat("#.0").parse(values[((NumberPicker)findViewById(R.id.number_displayer)).getValue() - 1]);
						return v.floatValue();
					} catch (ParseException e3) {
						e1.printStackTrace();
					} catch (ClassCastException e3) {
					}
				}
			}
			// -1.0f is returned when no parse attempt produced a value.
			f = -1.0f;
		} else {
			try {
				// parse() yields a Long or a Double, never a Float
				f = DecimalFormat.getInstance().parse(displayer.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
				f = -1.0f;
			}
		}
		return f;
	}

	@SuppressLint("NewApi")
	public String stringify() {
		String s;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			if (floating) {
				// Commas in the label become dots, so the text uses a dot whatever the locale.
				s = values[((NumberPicker)findViewById(R.id.number_displayer)).getValue() - 1].replace(",", ".");
			} else if (decimals != null) {
				String base = Integer.toString(((NumberPicker)findViewById(R.id.number_displayer)).getValue());
				String sep = "" + DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
				String decimal = decimals.stringify();
				// A whole part of 3 and a decimals picker at 7 give "3,7" in a locale whose
				// decimal separator is a comma.
				s = base + sep + decimal;
			} else {
				s = Integer.toString(((NumberPicker)findViewById(R.id.number_displayer)).getValue());
			}
		} else {
			if (decimals != null) {
				String base = displayer.getText().toString();
				String sep = "" + new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
				String decimal = decimals.stringify();
				s = base + sep + decimal;
			} else {
				s = displayer.getText().toString();
			}
		}
		return s;
	}

	public String stringify(boolean floatsafe) {
		String val = stringify();
		if (floatsafe) {
			// Turns "3,7" into "3.7" for callers that parse the text as a number.
			val = val.replace(",", ".");
		}
		return val;
	}

	public void setValue(int v) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			((NumberPicker)findViewById(R.id.number_displayer)).setValue(v);
		} else {
			displayer.setText(v + "");
		}
	}

	/**
	 * Clamps to minValue and then maps to a picker position. With min 0, the value 2.5 becomes
	 * (2.5 * 10) + 1 = 26, which is label values[25]. Below Honeycomb, the number is written as
	 * text, for example "2.5".
	 */
	public void setValue(float v) {
		if (v < minValue) {
			v = minValue;
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			((NumberPicker)findViewById(R.id.number_displayer)).setValue((int)((v - minValue) * 10.0f) + 1);
		} else {
			displayer.setText(v + "");
		}
	}
}
