// Stand-in for GraphView 3.1 (GraphViewDataInterface), written from the app's callers.
package com.jjoe64.graphview;

public interface GraphViewDataInterface {

	double getX();

	double getY();
}
