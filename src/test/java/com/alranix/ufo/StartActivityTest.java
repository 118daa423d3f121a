/*
 * Tests where the splash screen leads after its 2-second delay. On a first launch it opens
 * BriefHelpActivity. Once the "StartActivity" preferences hold isFirstIn false, it opens
 * VideoActivity with the fade_in transition and finishes. Back during the splash starts nothing.
 */
package com.alranix.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.apextoyscn.racedrone.R;

import java.time.Duration;

/**
 * Uses the default device configuration, unlike the screen tests that fix a landscape size.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstLaunchOpensBriefHelpAfterSplash() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        // Nothing starts before looper time is advanced.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BriefHelpActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        controller.get().onBackPressed();
        // Destroys the activity before time passes, so the delayed start must not fire after
        // leaving.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void laterLaunchOpensVideoWithTheFade() {
        // commit writes synchronously, so the flag is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("StartActivity", 0).edit()
                .putBoolean("isFirstIn", false).commit();
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(VideoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.animator.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertTrue(activity.isFinishing());
    }
}
