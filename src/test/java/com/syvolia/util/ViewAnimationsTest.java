/*
 * Runs the pulse and bump animations on one plain View and records each callback they report. It
 * then checks the order of those callbacks and that the view's scale ends at 1.
 */
package com.syvolia.util;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.syvolia.activity.LoopbackApi;
import com.syvolia.callback2.ActionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewAnimationsTest {

    @Test
    public void pulsesReportStartAndStopAndBumpReportsTheClick() {
        final List<String> events = new ArrayList<>();
        View view = new View(RuntimeEnvironment.getApplication());
        ActionListener listener = new ActionListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onStop() {
                events.add("stop");
            }
        };

        // The two pulses take a start/stop listener, while bump and the last pulse2 take a single
        // callback written as a lambda.
        ViewAnimations.pulse2(view, view, listener);
        ViewAnimations.pulse3(view, view, view, listener);
        ViewAnimations.bump(view, () -> events.add("click"));
        ViewAnimations.pulse2(view, view, () -> events.add("pulse2 click"));
        // The expected order puts both starts before bump's click, and both stops before the last
        // pulse2's callback. idle() afterwards lets remaining work finish before the scale is
        // read.
        LoopbackApi.waitFor(() -> events.size() == 6);
        LoopbackApi.idle();

        assertEquals(Arrays.asList("start", "start", "click", "stop", "stop", "pulse2 click"), events);
        assertEquals(1f, view.getScaleX(), 0.001f);
    }
}
