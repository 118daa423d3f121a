/*
 * Tests the media screens: the picker for pictures or videos, the grid list of a folder, the
 * picture pager, the video player and the review screen. Each test starts from emptied image and
 * video folders. It writes small real PNG files with chosen modification times so the lists' order
 * is predictable, and builds the activity under Robolectric with a type or path extra. It then
 * checks the started intents, the files left on disk and the state of the views. Looper time is
 * advanced with ScreensTest's idle helper so posted work runs, and DroneFixture.waitFor polls
 * where an image loads in the background.
 */
package com.alranix.ufo;

import static com.alranix.ufo.ScreensTest.idle;
import static com.alranix.ufo.ScreensTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.VideoView;

import alranix.ufo.sdk.util.StoragePaths;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.alranix.ufo.view.ConnectDialog;
import com.apextoyscn.racedrone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoView;

/** The screens that browse and play what was saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaScreensTest {
    /**
     * Set again before every test to the same two folders under StoragePaths' root.
     */
    private File images;
    private File videos;

    @Before
    public void folders() {
        // Both folders share the root; only the image and video subfolder names differ.
        images = new File(StoragePaths.rootPath("/DCIM/RaceDrone/") + StoragePaths.imageDir);
        videos = new File(StoragePaths.rootPath("/DCIM/RaceDrone/") + StoragePaths.videoDir);
        // Files persist on disk from one test to the next, so each folder is created if needed and
        // then emptied. Only files directly inside are deleted.
        for (File dir : new File[] {images, videos}) {
            dir.mkdirs();
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
    }

    /** A saved file, a real PNG where it is a picture, modified at the given second. */
    private static File save(File dir, String name, long second) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Every file gets the bytes of an 8×8 PNG, even a .mp4, because the lists go by name
            // and time rather than by content.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // setLastModified takes milliseconds, so second 2_000_000 becomes 2_000_000_000 ms.
        file.setLastModified(second * 1000);
        return file;
    }

    /**
     * Type 0 opens the picture list and 1 the video list, matching the extras the select screen
     * sends below.
     */
    private static PhotosListAcitivity list(int type) {
        return Robolectric.buildActivity(PhotosListAcitivity.class,
                new Intent().putExtra("type", type)).setup().get();
    }

    @Test
    public void mediaSelectOpensTheListsAndBackClosesOk() {
        MediaSelectActivity select = Robolectric.setupActivity(MediaSelectActivity.class);
        // The local button opens the pictures list and the tfcard button the videos list.
        select.findViewById(R.id.iv_videoselect_local).performClick();
        Intent pictures = shadowOf(select).getNextStartedActivity();
        assertEquals(0, pictures.getIntExtra("type", -1));
        // Resumes the screen between the two taps, as coming back from the first list would.
        select.onResume();
        select.findViewById(R.id.iv_videoselect_tfcard).performClick();
        Intent clips = shadowOf(select).getNextStartedActivity();
        assertEquals(PhotosListAcitivity.class.getName(), clips.getComponent().getClassName());
        assertEquals(1, clips.getIntExtra("type", -1));
        // Back reports RESULT_OK and finishes the picker.
        select.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertTrue(select.isFinishing());
    }

    @Test
    public void mediaSelectMessagesStepThroughOptionsAndAct() {
        // Message 1 moves the highlight to the next option and message 2 acts on the highlighted
        // one.
        MediaSelectActivity select = Robolectric.setupActivity(MediaSelectActivity.class);
        MediaSelectActivity.SelectOption[] seen = new MediaSelectActivity.SelectOption[4];
        // Four steps give BACK, PICTURES, VIDEO, BACK: the first step lands on BACK and the three
        // options wrap after VIDEO.
        for (int i = 0; i < 4; i++) {
            select.handler.sendEmptyMessage(1);
            idle(1);
            seen[i] = select.selectedOption;
        }
        assertEquals("BACK,PICTURES,VIDEO,BACK", String.join(",", java.util.Arrays.stream(seen).map(Enum::name).toArray(String[]::new)));
        // A fifth step moves from BACK to PICTURES, so the act message that follows opens the type
        // 0 list.
        select.handler.sendEmptyMessage(1);
        idle(1);
        select.handler.sendEmptyMessage(2);
        idle(1);
        assertEquals(0, shadowOf(select).getNextStartedActivity().getIntExtra("type", -1));
        // A picture list is built here so that the next act message has an open list to close
        // instead of starting another one.
        PhotosListAcitivity opened = list(0);
        select.handler.sendEmptyMessage(2);
        idle(1);
        assertTrue("the open list closes", opened.isFinishing());
        // Closing the list starts no activity and leaves the picker open.
        assertNull(nextStarted(select));
        assertFalse(select.isFinishing());
    }

    @Test
    public void pictureListShowsNewestFirstWithThumbnailsAndDeletesOnConfirm() throws IOException {
        // new.png is given the later time, so it must be listed first.
        save(images, "old.png", 1_000_000);
        File newest = save(images, "new.png", 2_000_000);
        PhotosListAcitivity activity = list(0);
        GridView grid = activity.findViewById(R.id.v_grid_photolist);
        // Lets the list's posted loading run before its adapter is read.
        idle(10);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(newest, grid.getAdapter().getItem(0));
        // Passes only once the image loader has shown the thumbnail through its rounded displayer.
        alranix.ufo.sdk.DroneFixture.waitFor("a thumbnail", () -> ((android.widget.ImageView) grid.getChildAt(0)
                .findViewById(R.id.iv_pic_gridivew)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

        // The delete icon asks first. The dialog's wifi-labelled button cancels, and its
        // play-labelled button confirms below.
        grid.getChildAt(0).findViewById(R.id.iv_delete_icon_gridview).performClick();
        ConnectDialog dialog = (ConnectDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_goto_wifi_dialog).performClick();
        assertTrue("cancel keeps it", newest.exists());
        grid.getChildAt(0).findViewById(R.id.iv_delete_icon_gridview).performClick();
        ((ConnectDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tv_goto_play_dialog).performClick();
        assertFalse(newest.exists());
        // After confirming, the file is gone and the adapter shrinks from 2 to 1, leaving old.png
        // at position 0.
        assertEquals(1, grid.getAdapter().getCount());

        // Tapping a picture opens ImageViewerActivity with the file's URI as its data.
        shadowOf(grid).performItemClick(0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(images, "old.png")), viewer.getData());
    }

    @Test
    public void videoListOpensTheSystemViewerAndDeletesThePngToo() throws IOException {
        File clip = save(videos, "clip.mp4", 1_000_000);
        // The PNG beside the clip shares its name and time; the count of 1 below shows it is not
        // listed as an item.
        File thumbnail = save(videos, "clip.png", 1_000_000);
        PhotosListAcitivity activity = list(1);
        GridView grid = activity.findViewById(R.id.v_grid_photolist);
        idle(10);
        assertEquals(1, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        grid.getChildAt(0).findViewById(R.id.iv_delete_icon_gridview).performClick();
        ((ConnectDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tv_goto_play_dialog).performClick();
        // Deleting a clip removes its PNG with it.
        assertFalse(clip.exists() || thumbnail.exists());
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void emptyFolderShowsAnEmptyGrid() {
        // With nothing saved, the grid is empty straight after setup, without idling.
        PhotosListAcitivity activity = list(0);
        assertEquals(0, ((GridView) activity.findViewById(R.id.v_grid_photolist)).getAdapter().getCount());
    }

    @Test
    public void imageViewerOpensAtTheTappedPicture() throws IOException {
        // The times order the pictures as a, b, c, newest first, so the tapped b is at pager index
        // 1.
        save(images, "a.png", 3_000_000);
        File tapped = save(images, "b.png", 2_000_000);
        save(images, "c.png", 1_000_000);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                new Intent().setDataAndType(Uri.fromFile(tapped), "image/*")).setup().get();
        // The pager is looked up as the first child of the content view.
        ViewPager pager = (ViewPager) ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        idle(10);
        // After idling, the first page holds a PhotoView for zooming.
        assertTrue(pager.getChildAt(0).findViewById(R.id.imageView) instanceof PhotoView);
    }

    /** Three saved clips, in the order the playback screen lists them. */
    private File[] threeClips() throws IOException {
        // Times of 1, 2 and 3 seconds give the clips distinct modification times.
        save(videos, "1.mp4", 1);
        save(videos, "2.mp4", 2);
        save(videos, "3.mp4", 3);
        // The tests index this array directly, so next and previous are checked against its order
        // rather than against the names.
        return videos.listFiles();
    }

    private static ActivityController<VideoPlayBackActivity> playback(File clip) {
        return Robolectric.buildActivity(VideoPlayBackActivity.class,
                new Intent().putExtra("path", clip.getAbsolutePath())).setup();
    }

    @Test
    public void playbackPlaysTheFolderWrapsPausesStopsSeeksAndSetsVolume() throws IOException {
        File[] folder = threeClips();
        // Starts at folder[1]; then next twice goes 1 to 2 to 0, and prev from 0 wraps to 2.
        VideoPlayBackActivity activity = playback(folder[1]).get();
        ShadowVideoView player = shadowOf((android.widget.VideoView) activity.findViewById(R.id.v_videoview_videoplayer));
        assertEquals(folder[1].getAbsolutePath(), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        activity.findViewById(R.id.iv_next_videoplayer).performClick();
        activity.findViewById(R.id.iv_next_videoplayer).performClick();
        assertEquals("next wraps", folder[0].getAbsolutePath(), player.getVideoPath());
        activity.findViewById(R.id.iv_prev_videoplayer).performClick();
        assertEquals("prev wraps", folder[2].getAbsolutePath(), player.getVideoPath());

        // The pause button toggles between PAUSE and START and shows alarm_pause_btn while paused.
        activity.findViewById(R.id.iv_pause_videoplayer).performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        assertEquals(R.drawable.alarm_pause_btn, shadowOf(((android.widget.ImageView)
                activity.findViewById(R.id.iv_pause_videoplayer)).getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.iv_pause_videoplayer).performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        activity.findViewById(R.id.iv_stop_videoplayer).performClick();
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
        // After stop, the same button starts the current clip, folder[2], again.
        activity.findViewById(R.id.iv_pause_videoplayer).performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(folder[2].getAbsolutePath(), player.getVideoPath());

        SeekBar time = activity.findViewById(R.id.sb_timebar_videoplayer);
        // The seek bar is read in milliseconds: progress 32500 of 60000 seeks the video to 32500
        // ms.
        time.setMax(60000);
        time.setProgress(32500);
        // setProgress alone is not a touch, so the listener is called directly. The seek happens
        // when tracking stops.
        shadowOf(time).getOnSeekBarChangeListener().onStopTrackingTouch(time);
        assertEquals(32500, ((android.widget.VideoView) activity.findViewById(R.id.v_videoview_videoplayer)).getCurrentPosition());
        SeekBar voice = activity.findViewById(R.id.sb_voice_control_videoplayer);
        // The volume bar's progress becomes the system stream volume, here 3.
        voice.setProgress(3);
        shadowOf(voice).getOnSeekBarChangeListener().onStopTrackingTouch(voice);
        assertEquals(3, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void playerFillsTheScreenAndAnEndedVideoMovesOnUnlessTheScreenIsLeft() throws IOException {
        File[] folder = threeClips();
        ActivityController<VideoPlayBackActivity> controller = playback(folder[0]);
        VideoView view = controller.get().findViewById(R.id.v_videoview_videoplayer);
        // With unspecified measure specs the player still measures to the full display width.
        view.measure(0, 0);
        assertEquals(view.getResources().getDisplayMetrics().widthPixels, view.getMeasuredWidth());
        ShadowVideoView player = shadowOf(view);
        // The completion listener is called directly; the player passed is null.
        player.getOnCompletionListener().onCompletion(null);
        // After idling, the clip has moved on exactly once, from folder[0] to folder[1].
        idle(1000);
        assertEquals("moves on once", folder[1].getAbsolutePath(), player.getVideoPath());
        player.getOnCompletionListener().onCompletion(null);
        // Once the screen is paused, stopped and destroyed, a completion that came just before
        // leaving must not move on.
        controller.pause().stop().destroy();
        idle(1000);
        assertEquals("nothing after leaving", folder[1].getAbsolutePath(), player.getVideoPath());
    }

    @Test
    public void reviewPlaysSharesAndReturns() {
        // The file is never written; the review screen only needs its path.
        String path = new File(videos, "clip.mp4").getAbsolutePath();
        VideoReviewActivity review = Robolectric.buildActivity(VideoReviewActivity.class,
                new Intent().putExtra("path", path)).setup().get();
        assertEquals(path, shadowOf((android.widget.VideoView) review.findViewById(R.id.introduce_view)).getVideoPath());
        review.findViewById(R.id.iv_share).performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND carrying the file's URI as
        // EXTRA_STREAM.
        Intent chooser = shadowOf(review).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        review.findViewById(R.id.iv_return).performClick();
        assertTrue(review.isFinishing());
    }
}
