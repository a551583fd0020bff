/*
 * Runs MusicService under Robolectric as a command-line tool rather than as a check: it plays the
 * section named by the section system property, 12 by default. It then prints the title, text,
 * action labels, ongoing flag and foreground state of the notification posted under id 103. It
 * asserts nothing, so it passes whatever the result.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start under Robolectric: mvn test -Dtest=PlaySection -Dsection=12 plays that section
 * and prints what its notification shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaySection
{
    @Test
    public void play()
    {
        // The device's player, which plays each stream for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // setupService creates and starts the service, so its session and channel exist before the
        // command is sent.
        MusicService service = Robolectric.setupService(MusicService.class);
        new MediaControllerCompat(service, service.getSessionToken()).getTransportControls()
                .playFromMediaId(System.getProperty("section", "12"), null);
        // Idling runs the command and the prepared callback, which posts the notification.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(103);
        // Reached when the section has no notification player or the id is unknown.
        if (notification == null)
        {
            System.out.println("No notification");
            return;
        }
        String actions = "";
        for (Notification.Action action : notification.actions)
            actions += " [" + action.title + "]";
        System.out.println("Title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\nText: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\nActions:" + actions
                + "\nOngoing: " + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                + "\nForeground: " + !shadowOf(service).isForegroundStopped());
    }
}
