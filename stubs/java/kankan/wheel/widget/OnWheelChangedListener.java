// Stand-in for the android-wheel widget (kankan.wheel), written for this project: only the members this app calls.
package kankan.wheel.widget;

/** Told whenever a WheelView's current item changes. */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
