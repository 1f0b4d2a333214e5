// Stand-in for Fragmentation's SwipeBackFragment: nothing calls attachToSwipeBack, so no swipe is attached and the parallax offset has nothing to act on.
package me.yokeyword.fragmentation_swipeback;

import me.yokeyword.fragmentation.SupportFragment;

public class SwipeBackFragment extends SupportFragment {

    /**
     * The offset is ignored, and no swipe-back view exists here.
     */
    public void setParallaxOffset(float offset) {
    }
}
