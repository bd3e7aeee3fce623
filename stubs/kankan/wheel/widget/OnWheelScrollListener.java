// Stand-in for the kankan Android wheel's kankan.wheel.widget.OnWheelScrollListener (the wheel
// library is not served): told when the user starts and stops turning a wheel.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
