/*
 * Tests the splash, home, help and settings screens, each built under Robolectric the way the app
 * opens it. Time is driven by idle, which advances the main looper's clock so that delayed
 * messages run at once. Started screens are read with nextStarted. MediaScreensTest imports both
 * helpers. The help tests first set up VideoActivity and set VideoActivity.inHelp, so closing help
 * can be checked against a live flight screen.
 */
package com.alranix.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.apextoyscn.racedrone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The home, splash, help and settings screens, each opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    static void idle(long millis) {
        // Runs every task due on the main looper within the next millis of looper time, without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String nextStarted(Activity activity) {
        // Consumes the intent, so a second call returns the one after it, or null. The intent must
        // name a component, since getComponent is read without a check.
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void loadingOpensMainAfterThreeSecondsUnlessBackIsPressed() {
        LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
        // At 2900 ms nothing has started yet; the extra 100 ms crosses the 3-second delay.
        idle(2900);
        assertNull(nextStarted(loading));
        idle(100);
        assertEquals(MainActivity.class.getName(), nextStarted(loading));
        assertTrue(loading.isFinishing());

        LoadingActivity leaving = Robolectric.setupActivity(LoadingActivity.class);
        // Back during the splash finishes it, and the pending start of MainActivity never happens.
        leaving.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(3000);
        assertNull(nextStarted(leaving));
        assertTrue(leaving.isFinishing());
    }

    @Test
    public void homeOpensEachScreenAndIgnoresASecondTap() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        int[] buttons = {R.id.iv_home_play, R.id.iv_home_preview, R.id.iv_home_help};
        Class<?>[] screens = {VideoActivity.class, MediaSelectActivity.class, HelpActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // Taps the next button right after, wrapping with % 3, so for i = 2 it is help then
            // play. Only the first tap may start a screen.
            home.findViewById(buttons[(i + 1) % 3]).performClick();
            assertEquals(screens[i].getName(), nextStarted(home));
            assertNull("second tap", nextStarted(home));
            // Pausing and resuming re-arms the home buttons for the next pair of taps.
            controller.pause().resume();
        }
    }

    /** Whether the indicator draws its selected (yellow) dot right of its centre. */
    private static boolean selectedDotOnRight(View indicator) {
        // The indicator must already be laid out with a non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        // Scans the middle row from the left; the first yellowish pixel (red over 200, green over
        // 150, blue under 80) decides. For example, a 100-pixel-wide indicator whose first yellow
        // pixel is at x = 70 gives true.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int pixel = bitmap.getPixel(x, bitmap.getHeight() / 2);
            if (Color.red(pixel) > 200 && Color.green(pixel) > 150 && Color.blue(pixel) < 80) {
                return x > bitmap.getWidth() / 2;
            }
        }
        throw new AssertionError("no selected dot");
    }

    @Test
    public void briefHelpPagesWithItsIndicatorThenBegins() {
        VideoActivity video = Robolectric.setupActivity(VideoActivity.class);
        // With inHelp set and VideoActivity behind it, closing help returns to that screen rather
        // than starting a new one.
        VideoActivity.inHelp = true;
        BriefHelpActivity help = Robolectric.setupActivity(BriefHelpActivity.class);
        ViewPager pager = help.findViewById(R.id.pager);
        View begin = help.findViewById(R.id.iv_begin);
        assertFalse(selectedDotOnRight(help.findViewById(R.id.indicator)));
        assertEquals(View.GONE, begin.getVisibility());

        // Message 1 turns to the next page; on page 1 the dot moves right and the begin button
        // appears.
        help.handler.sendEmptyMessage(1);
        idle(1000);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(selectedDotOnRight(help.findViewById(R.id.indicator)));
        assertEquals(View.VISIBLE, begin.getVisibility());

        // Another message 1 on that page closes help and clears inHelp.
        help.handler.sendEmptyMessage(1);
        idle(10);
        assertFalse(VideoActivity.inHelp);
        assertTrue("back to VideoActivity", help.isFinishing());
        assertFalse(video.isFinishing());

        BriefHelpActivity first = Robolectric.setupActivity(BriefHelpActivity.class);
        // The page change is queued on the view and run by the idle below.
        first.findViewById(R.id.pager).post(() -> ((ViewPager) first.findViewById(R.id.pager)).setCurrentItem(1));
        idle(10);
        // With inHelp no longer set, begin starts VideoActivity itself and finishes help.
        first.findViewById(R.id.iv_begin).performClick();
        assertEquals(VideoActivity.class.getName(), nextStarted(first));
        assertTrue(first.isFinishing());
    }

    @Test
    public void helpPagesOnMessagesAndItsBackCloses() {
        VideoActivity video = Robolectric.setupActivity(VideoActivity.class);
        VideoActivity.inHelp = true;
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        // Same paging messages as the brief help: one turns to page 1, the next closes and clears
        // inHelp.
        help.handler.sendEmptyMessage(1);
        idle(1000);
        assertEquals(1, ((ViewPager) help.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(selectedDotOnRight(help.findViewById(R.id.indicator)));
        help.handler.sendEmptyMessage(1);
        idle(10);
        assertFalse(VideoActivity.inHelp);
        assertTrue(help.isFinishing());
        assertFalse(video.isFinishing());

        HelpActivity again = Robolectric.setupActivity(HelpActivity.class);
        // The back button finishes help on any page.
        again.findViewById(R.id.iv_help_back).performClick();
        assertTrue(again.isFinishing());
    }

    private static int iconOf(Activity activity, int id) {
        // Reads which drawable resource the icon was created from, so only resource-loaded
        // drawables give a useful id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsToggleSaveOnStopAndReset() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        // Autosave starts open and one tap closes it; right-hand mode goes open then closed over
        // two taps.
        assertEquals(R.drawable.open_icon, iconOf(settings, R.id.iv_set_params_autosave));
        settings.findViewById(R.id.iv_set_params_autosave).performClick();
        assertEquals(R.drawable.close_icon, iconOf(settings, R.id.iv_set_params_autosave));
        settings.findViewById(R.id.iv_set_righthandmode).performClick();
        assertEquals(R.drawable.open_icon, iconOf(settings, R.id.iv_set_righthandmode));
        settings.findViewById(R.id.iv_set_righthandmode).performClick();
        assertEquals(R.drawable.close_icon, iconOf(settings, R.id.iv_set_righthandmode));

        // Reset writes fixed trims, 10 for trim_offset1 and 0 for trim_offset4. The default of -1
        // would show a key that was not written.
        settings.findViewById(R.id.layout_set_reset_params).performClick();
        SharedPreferences trims = settings.getSharedPreferences("trim_offset", 0);
        assertEquals(10, trims.getInt("trim_offset1", -1));
        assertEquals(0, trims.getInt("trim_offset4", -1));
        assertEquals("Reset  parameters success", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.iv_set_back).performClick();
        assertTrue(settings.isFinishing());
        // Destroys the screen so the one reopened below must read the closed autosave back from
        // what was stored.
        controller.pause().stop().destroy();
        SettingActivity reopened = Robolectric.setupActivity(SettingActivity.class);
        assertEquals(R.drawable.close_icon, iconOf(reopened, R.id.iv_set_params_autosave));
    }
}
