/*
 * Receives a NumberPickerView's value changes, with the old and new values.
 */
package com.peldazo.lel;

public interface NumberPickerViewListener {
	public void onValueChange(NumberPickerView view, int oldVal, int newVal);
}
