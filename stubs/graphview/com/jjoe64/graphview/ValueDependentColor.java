// Stand-in for GraphView 3.1 (ValueDependentColor), written from the app's callers.
package com.jjoe64.graphview;

public interface ValueDependentColor {

	int get(GraphViewDataInterface data);
}
