// Stand-in for GraphView 3.1 (BarGraphView), written from the app's callers. The app's only bar
// graph draws its own bars (drawSeries), so this class leaves drawSeries abstract.
package com.jjoe64.graphview;

import android.content.Context;

public abstract class BarGraphView extends GraphView {

	public BarGraphView(Context context, String title) {
		super(context, title);
	}
}
