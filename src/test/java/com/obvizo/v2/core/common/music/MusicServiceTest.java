/*
 * Drives MusicService under Robolectric through a MediaControllerCompat whose commands reach the
 * session callback by way of the MediaSessionService shadow. Each test then reads what the service
 * posted: the notification under id 103, its action labels, flags and intents, the player's state
 * and the session's playback state. Every command or press idles the main looper afterwards, so
 * prepare callbacks and session updates have run before the asserts. The section ids and titles
 * come from the app's settings resource.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.pfn365.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest
{
    private ServiceController<MusicService> mService;
    private MediaControllerCompat mController;
    private NotificationManager mNotifications;
    private MediaPlayer mPlayer;

    @Before
    public void setUp()
    {
        // Every source reports 60 seconds' length and a preparation delay of 0, so prepareAsync
        // completes on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Set before the service is created, so it catches the player built in onCreate.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
        mService = Robolectric.buildService(MusicService.class).create();
        mController = new MediaControllerCompat(mService.get(), mService.get().getSessionToken());
        mNotifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private void play(String sectionId)
    {
        mController.getTransportControls().playFromMediaId(sectionId, null);
        // Runs the command and the prepared callback it leads to before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification shown()
    {
        // Null when nothing is posted under that id.
        return shadowOf(mNotifications).getNotification(103);
    }

    private String title()
    {
        return shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private List<String> labels()
    {
        List<String> labels = new ArrayList<>();
        for (Notification.Action action : shown().actions)
            labels.add(action.title.toString());
        return labels;
    }

    private boolean ongoing()
    {
        return (shown().flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    private void press(String label) throws Exception
    {
        // A label that isn't shown gives index -1 and throws, so a missing button fails the test.
        shown().actions[labels().indexOf(label)].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startCreatesSessionAndChannelWithNoNotification()
    {
        assertNotNull(mService.get().getSessionToken());
        assertNotNull(mNotifications.getNotificationChannel("media_channel"));
        assertEquals(0, shadowOf(mNotifications).size());
    }

    @Test
    public void playShowsItemAndEachPressMovesOneItem() throws Exception
    {
        play("12");
        assertEquals("Morning Show", title());
        assertEquals("Anna Berg", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // No Previous at the first item, because setState leaves out that skip action at index 0.
        assertEquals(Arrays.asList("Pause", "Next"), labels());
        assertTrue(ongoing());
        assertFalse(shadowOf(mService.get()).isForegroundStopped());
        assertEquals(103, shadowOf(mService.get()).getLastForegroundNotificationId());

        // Each press moves exactly one item: from the first item to the second and back.
        press("Next");
        assertEquals("City Talk", title());
        assertEquals(Arrays.asList("Previous", "Pause", "Next"), labels());
        press("Previous");
        assertEquals("Morning Show", title());
    }

    @Test
    public void pauseFromNotificationThenPlayResumesSameItem() throws Exception
    {
        play("12");
        press("Next");
        press("Pause");
        // Pausing keeps the item; it also clears the ongoing flag, so the notification can be
        // swiped away.
        assertFalse(mPlayer.isPlaying());
        assertEquals(Arrays.asList("Previous", "Play", "Next"), labels());
        assertFalse(ongoing());

        // Play takes the prepared path in onPlayFromMediaId, so the same item resumes, not the
        // first one.
        press("Play");
        assertTrue(mPlayer.isPlaying());
        assertEquals("City Talk", title());
        assertTrue(ongoing());
    }

    @Test
    public void tapOpensSplashscreenWithDeepLink() throws Exception
    {
        play("12");
        shown().contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), opened.getComponent().getClassName());
        // Only the end of the link is checked, the part naming the section and the item.
        assertTrue(opened.getDataString().endsWith("#!section=12&item=34"));
    }

    @Test
    public void destroyRemovesNotificationAndReceiver() throws Exception
    {
        play("12");
        // Captured before destroy, so the test can send it once the receiver should be gone.
        Notification.Action pause = shown().actions[0];
        mService.destroy();
        assertNull(shown());
        assertTrue(shadowOf(mService.get()).isForegroundStopped());
        // Sending the stale action must do nothing, and no receiver may remain for the pause
        // intent.
        pause.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.obvizo.pfn365.pause")).isEmpty());
    }

    @Test
    public void liveStopKeepsOrDropsBufferAndLeavesForeground() throws Exception
    {
        // Section 21's first button shows a stop icon and no elapsed time, yet it is labelled
        // Pause.
        play("21");
        assertEquals(R.drawable.ic_stop_white_24dp, shown().actions[0].getIcon().getResId());
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        press("Pause");
        // The player keeps its buffer (paused), the session reports stopped and the service leaves
        // the foreground.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mPlayer).getState());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, mController.getPlaybackState().getState());
        assertTrue(shadowOf(mService.get()).isForegroundStopped());
        assertEquals(Arrays.asList("Play"), labels());

        play("20");
        press("Pause");
        // IDLE is the state MediaPlayer.reset leaves, as the ACTION_RESET custom action does, so
        // this section drops its buffer; Play then prepares the stream again.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mPlayer).getState());
        press("Play");
        assertTrue(mPlayer.isPlaying());
    }

    @Test
    public void disabledSectionPlaysWithoutNotification()
    {
        play("30");
        assertTrue(mPlayer.isPlaying());
        // The player runs, but no notification is ever posted for this section.
        assertEquals(0, shadowOf(mNotifications).size());
    }

    @Test
    public void switchingSectionsKeepsOneReceiverWithTheRightButtons() throws Exception
    {
        play("12");
        play("21");
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, mController.getPlaybackState().getState());
        play("12");
        // A second receiver left over from the switches would advance two items; landing on City
        // Talk shows only one acted.
        press("Next");
        assertEquals("City Talk", title());
    }

    @Test
    public void unknownSectionChangesNothing()
    {
        play("12");
        // An unknown id returns early in onPlayFromMediaId, so the first section keeps playing.
        play("99");
        assertEquals("Morning Show", title());
        assertTrue(mPlayer.isPlaying());
        assertNull(Settings.getGbsettingsSectionsType(null));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped(null));
    }

    @Test
    public void albumArtMissIsFetchedForALaterUpdate() throws Exception
    {
        // A file URL into the source tree, so this test needs the module root as its working
        // directory.
        String url = new File("src/main/res/drawable/icon.png").toURI().toString();
        assertNull(AlbumArtCache.getInstance().getBigImage(url));
        // Polls for up to 100 × 50 ms = 5 seconds for the background fetch to store the image.
        for (int i = 0; i < 100 && AlbumArtCache.getInstance().getBigImage(url) == null; i++)
            Thread.sleep(50);
        assertNotNull(AlbumArtCache.getInstance().getBigImage(url));
    }
}
