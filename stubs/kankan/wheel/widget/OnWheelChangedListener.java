// Stand-in for the kankan Android wheel's kankan.wheel.widget.OnWheelChangedListener (the wheel
// library is not served): told when a wheel's current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
