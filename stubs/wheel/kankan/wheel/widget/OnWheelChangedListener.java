// Stand-in for android-wheel (kankan.wheel.widget.OnWheelChangedListener), written from the app's
// callers.
package kankan.wheel.widget;

public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
