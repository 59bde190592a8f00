// Stand-in for Google Analytics v2 (the Tracker that EasyTracker.getTracker() returns), written from
// the app's callers. Events go nowhere.
package com.google.analytics.tracking.android;

public class Tracker {

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
