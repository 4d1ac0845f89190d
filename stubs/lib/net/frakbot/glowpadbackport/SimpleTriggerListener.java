/*
 * Stand-in for net.frakbot.glowpadbackport.SimpleTriggerListener of the GlowPadBackport widget
 * library, which no registry serves: an OnTriggerListener whose callbacks all do nothing, for
 * callers that override only the ones they need.
 */
package net.frakbot.glowpadbackport;

import android.view.View;

public class SimpleTriggerListener implements GlowPadView.OnTriggerListener {

    @Override
    public void onGrabbed(View v, int handle) {
    }

    @Override
    public void onReleased(View v, int handle) {
    }

    @Override
    public void onTrigger(View v, int target) {
    }

    @Override
    public void onGrabbedStateChange(View v, int handle) {
    }

    @Override
    public void onFinishFinalAnimation() {
    }
}
