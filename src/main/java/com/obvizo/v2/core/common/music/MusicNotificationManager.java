/*
 * Keeps a media-style playback notification for MusicService in step with the service's media
 * session, and turns taps on its buttons back into transport commands. The constructor gets a
 * controller from the session token and builds one broadcast PendingIntent per button.
 * startNotification reads the current metadata and playback state, registers a controller callback
 * and this object as a receiver, then puts the service in the foreground. After that the callback
 * rebuilds and reposts the notification on each state or metadata change, and stopNotification
 * undoes the registrations. All of these paths share createNotification and the
 * mNotificationDisplayed flag, which decides when registering and unregistering happen.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.pfn365.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

import java.util.Objects;

/**
 * The receiver is registered at runtime on the service for the five button actions below, never in
 * a manifest.
 */
public class MusicNotificationManager extends BroadcastReceiver
{
    /**
     * The foreground call, notify and cancel all use this one ID, so every rebuild replaces the
     * same notification.
     */
    private static final int NOTIFICATION_ID = 103;

    /**
     * Action strings for the notification buttons; each intent is limited to this app's package
     * with setPackage.
     */
    private static final String NEXT_KEY = "com.obvizo.pfn365.next";
    private static final String PREV_KEY = "com.obvizo.pfn365.prev";
    private static final String PAUSE_KEY = "com.obvizo.pfn365.pause";
    private static final String PLAY_KEY = "com.obvizo.pfn365.play";
    private static final String STOP_KEY = "com.obvizo.pfn365.stop";

    private final MusicService mMusicService;
    private MediaSessionCompat.Token mSessionToken;
    /**
     * Set only in updateSessionToken, so it stays null while the service has no session token.
     */
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * Latest metadata and state, taken from the controller in startNotification and replaced by
     * the callback on each change.
     */
    private MediaMetadataCompat mMetadata;
    private PlaybackStateCompat mPlaybackState;

    private NotificationManagerCompat mNotificationManager;

    private final PendingIntent mPlayIntent;
    private final PendingIntent mPauseIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;

    /**
     * True while the notification is shown; it decides whether the callback and receiver are
     * registered or need removing.
     */
    private boolean mNotificationDisplayed;

    /**
     * Read from the metadata on each createNotification; onReceive uses it to look up the stop
     * setting.
     */
    private String mSectionId;
    private String mPlaylistId;
    /**
     * Playlist the receiver was last registered for; startNotification compares against it to
     * decide on registering again.
     */
    private String mReceiverPlaylistId;

    /**
     * Taken from the section type in createNotification; a live stream gets a stop button instead
     * of pause and no chronometer.
     */
    private boolean mIsLiveStream;

    /**
     * Throws RemoteException if updateSessionToken does; cancelAll clears any notification this
     * app left shown before.
     */
    public MusicNotificationManager(MusicService musicService) throws RemoteException
    {
        mMusicService = musicService;
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;
        mNotificationManager = NotificationManagerCompat.from(musicService);

        String pkg = mMusicService.getPackageName();
        // All five use request code 100 but stay distinct PendingIntents, because their intents
        // differ by action; FLAG_CANCEL_CURRENT replaces an earlier one with the same action.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent(PAUSE_KEY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent(PLAY_KEY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent(STOP_KEY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent(PREV_KEY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent(NEXT_KEY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        mNotificationManager.cancelAll();
    }

    /**
     * Expects mController to be set, which means the service had a session token, and a non-null
     * playlistId, since equals is called on it.
     */
    public void startNotification(String sectionId, String playlistId)
    {
        // Sections whose settings disable the notification player get no notification and no
        // registration.
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
            return;

        // Takes a snapshot from the controller so the first notification matches the session
        // before any callback arrives.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();
        // The receiver is registered anew when the playlist is not the one it was registered for.
        if (!mNotificationDisplayed || !playlistId.equals(mReceiverPlaylistId))
        {
            // A null notification means metadata or state is still missing; nothing is registered
            // and the flag stays false, so a later call tries again.
            if (notification != null)
            {
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(NEXT_KEY);
                // Both stop and pause, as the live state can change while this filter stays.
                filter.addAction(STOP_KEY);
                filter.addAction(PAUSE_KEY);
                filter.addAction(PLAY_KEY);
                filter.addAction(PREV_KEY);

                // A receiver registered twice would get each broadcast twice.
                if (mNotificationDisplayed)
                    mMusicService.unregisterReceiver(this);
                mMusicService.registerReceiver(this, filter);
                mReceiverPlaylistId = playlistId;
            }
        }

        if (notification != null)
        {
            mNotificationDisplayed = true;
            // Uses NOTIFICATION_ID, so a later notify from the callback updates this foreground
            // notification.
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Clears the flag first, so a repeated call does nothing; stopForeground with true also
     * removes the notification.
     */
    public void stopNotification()
    {
        if (mNotificationDisplayed)
        {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            try
            {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            }
            catch (IllegalArgumentException ex)
            {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Sets the flag without registering anything, which changes whether stopNotification
     * unregisters and whether updateSessionToken registers the callback.
     */
    public void setStarted(boolean started)
    {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if (action == null)
            return;
        switch (action)
        {
            case PAUSE_KEY:
                mTransportControls.pause();
                break;

            case STOP_KEY:
                // mSectionId comes from the last notification built; with the setting on, the
                // custom "ACTION_RESET" action is sent in place of a plain stop.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                else
                    mTransportControls.stop();
                break;

            case PLAY_KEY:
                // Plays by the media ID in the last metadata description instead of calling
                // play().
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;

            case NEXT_KEY:
                mTransportControls.skipToNext();
                break;

            case PREV_KEY:
                mTransportControls.skipToPrevious();
                break;
        }
    }

    private void updateSessionToken() throws RemoteException
    {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // Returns when the token is unchanged, both null included. Any change, including the
        // fresh token becoming null, goes on to replace the controller.
        if (Objects.equals(mSessionToken, freshToken))
            return;

        // The old controller's callback is removed first, so events from the replaced session no
        // longer rebuild the notification.
        if (mController != null)
            mController.unregisterCallback(mCb);

        mSessionToken = freshToken;
        if (mSessionToken != null)
        {
            mController = new MediaControllerCompat(mMusicService, mSessionToken);
            mTransportControls = mController.getTransportControls();
            // The callback is attached only while the notification is shown; otherwise
            // startNotification attaches it.
            if (mNotificationDisplayed)
                mController.registerCallback(mCb);
        }
    }

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback()
    {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state)
        {
            // The state is stored before createNotification, which reads mPlaybackState.
            mPlaybackState = state;
            // Stopped or idle playback leaves foreground. The false argument keeps the
            // notification on screen, updated to show Play.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE)
            {
                mMusicService.stopForegroundForMusicService(false);
            }
            Notification notification = createNotification();
            if (notification != null)
                mNotificationManager.notify(NOTIFICATION_ID, notification);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata)
        {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null)
                mNotificationManager.notify(NOTIFICATION_ID, notification);
        }

        @Override
        public void onSessionDestroyed()
        {
            super.onSessionDestroyed();
            try
            {
                // Reads the token again after the session ends; a changed token replaces the
                // controller and transport controls.
                updateSessionToken();
            }
            catch (RemoteException e)
            {
                // ignored: the controller stays unchanged
            }
        }
    };

    /**
     * The activity is opened single-top with the deep link as its data; FLAG_CANCEL_CURRENT with
     * code 100 replaces the content intent on each rebuild.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description)
    {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));

        return PendingIntent.getActivity(mMusicService, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The section part is the description's media ID, not "__SECTION_ID__"; for example, media ID
     * "12" and item "abc" give the scheme followed by "#!section=12&item=abc".
     */
    private String createInternalLink(MediaDescriptionCompat description)
    {
        String sectionId = description.getMediaId();
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");
        // Gives an empty string if either part is missing or empty.
        if (TextUtils.isEmpty(sectionId) || TextUtils.isEmpty(itemId))
            return "";

        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId,
                itemId);
    }

    private Notification createNotification()
    {
        if (mMetadata == null || mPlaybackState == null)
            return null;

        // These writes are side effects read later by onReceive and addPlayPauseAction, so they
        // have to come before the actions are added.
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        mIsLiveStream = Settings.getGbsettingsSectionsType(mSectionId) == SettingsConstants.ModuleType.LIVE;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, "media_channel");
        MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap bitmap;
        // A cached large thumbnail is used when there is one; a URL with nothing cached falls back
        // to the audio-track icon, and no URL falls back to the app icon.
        String thumbUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (thumbUrl != null && !thumbUrl.isEmpty())
        {
            bitmap = AlbumArtCache.getInstance().getBigImage(thumbUrl);
            if (bitmap == null)
                bitmap = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
        }
        else
            bitmap = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);

        // Counts the actions placed before play/pause, so the compact view points at the right
        // button.
        int playPauseIndex = 0;
        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0)
        {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            playPauseIndex++;
        }

        addPlayPauseAction(notificationBuilder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0)
        {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp, mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        // Play/pause comes after the optional previous action: index 0 without it, 1 with it.
        style.setShowActionsInCompactView(playPauseIndex);
        // Ties the notification to the session so the system's media controls act on it.
        style.setMediaSession(mSessionToken);
        style.setShowCancelButton(true);
        // The cancel button sends a media-button broadcast to this package with a stop key-down
        // event.
        style.setCancelButtonIntent(createActionIntent());

        notificationBuilder.setStyle(style);

        notificationBuilder.setColor(mNotificationColor);

        notificationBuilder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);

        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationBuilder.setContentIntent(createContentIntent(description));

        notificationBuilder.setContentTitle(description.getTitle());
        notificationBuilder.setContentText(description.getSubtitle());
        notificationBuilder.setLargeIcon(bitmap);

        // Live streams never get a chronometer; setNotificationPlaybackState can still turn it off
        // for non-live playback.
        if (!mIsLiveStream)
            notificationBuilder.setUsesChronometer(true);

        setNotificationPlaybackState(notificationBuilder);

        return notificationBuilder.build();
    }

    private PendingIntent createActionIntent()
    {
        Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaIntent.setPackage(mMusicService.getPackageName());
        mediaIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));

        // Request code 0 and no flags, unlike the button intents.
        return PendingIntent.getBroadcast(mMusicService, 0, mediaIntent, 0);
    }

    /**
     * Only STATE_PLAYING shows the second button; paused, buffering, stopped and every other state
     * show Play with mPlayIntent.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder)
    {
        String label;
        int icon;
        PendingIntent intent;
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING)
        {
            label = mMusicService.getString(R.string.label_pause);
            // A playing live stream gets the stop icon and stop intent but keeps the pause label.
            icon = mIsLiveStream? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream? mStopIntent : mPauseIntent;
        }
        else
        {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder)
    {
        // A notification built while not displayed also drops the service out of the foreground,
        // leaving the notification in place.
        if (mPlaybackState == null || !mNotificationDisplayed)
        {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        // A negative position, such as the unknown value -1, takes the else branch.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0)
        {
            // Setting when to now minus the position makes the chronometer show elapsed play time;
            // a position of 90000 ms makes it start at 1:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if (!mIsLiveStream)
                builder.setUsesChronometer(true);
        }
        else
        {
            // Clears the time and turns off any chronometer set earlier in createNotification.
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
