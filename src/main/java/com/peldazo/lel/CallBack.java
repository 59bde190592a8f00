/*
 * Single-method callback that hands a View to whatever implements it.
 */
package com.peldazo.lel;

import android.view.View;

public interface CallBack {
	public void execute(View v);
}
