// Stand-in for android-wheel (kankan.wheel.widget.adapters.WheelViewAdapter), written from the
// app's callers.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

	int getItemsCount();

	View getItem(int index, View convertView, ViewGroup parent);
}
