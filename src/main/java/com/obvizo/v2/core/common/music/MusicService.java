/*
 * Plays one section at a time. A controller's play-by-id command loads that section's items from
 * Settings, and play() prepares each item's URL asynchronously. onPrepared starts the item and the
 * notification. The session callback and the player listeners share the section id, item array,
 * index and prepared flag. Every change goes out through setState, which also works out from the
 * index which skip actions the session offers.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.pfn365.R;
import com.obvizo.v2.data.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the items of a section through MediaPlayer, driven by its media session, and shows the
 * media notification through MusicNotificationManager.
 */
public class MusicService extends MediaBrowserServiceCompat implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    private MediaSessionCompat mSession;
    private MusicNotificationManager mNotificationManager;
    private MediaPlayer mPlayer;

    private String mSectionId;
    private JSONArray mItems;
    /**
     * Set to 0 when a section loads and otherwise only by play(), so the skip checks and setState
     * always compare it with mItems.length().
     */
    private int mIndex;
    // Whether the player holds the current item, ready to start.
    private boolean mPrepared;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must run before any Settings getter, which reads the loaded sections without a null
        // check; later calls return at once, so every creation may make it.
        Settings.load(this);
        // The channel exists from creation on, before anything plays; low importance makes its
        // notifications silent.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder("media_channel",
                NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.media_channel_name)).build());

        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);

        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(mCallback);
        setSessionToken(mSession.getSessionToken());
        try
        {
            // Built last, once the session and its token exist; a RemoteException aborts creation
            // as an IllegalStateException.
            mNotificationManager = new MusicNotificationManager(this);
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy()
    {
        // The notification is stopped while the player and session are still live; both are
        // released after it and can't be used again.
        mNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
    {
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result)
    {
        // The browse tree is always empty, so playback is reached only through playFromMediaId.
        result.sendResult(new ArrayList<>());
    }

    public void startForegroundForMusicService(int id, Notification notification)
    {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification)
    {
        stopForeground(removeNotification);
    }

    private final MediaSessionCompat.Callback mCallback = new MediaSessionCompat.Callback()
    {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras)
        {
            // The section that is loaded resumes its current item; another starts at its first.
            if (!mediaId.equals(mSectionId))
            {
                // An unknown id, or a section without an items array, returns here and changes
                // nothing: playing 12 and then 99 keeps 12's item playing.
                JSONArray items = Settings.getGbsettingsSectionsItems(mediaId);
                if (items == null)
                    return;
                mSectionId = mediaId;
                mItems = items;
                mIndex = 0;
                // Makes the first Play of a new section prepare its item, not restart the old
                // section's player.
                mPrepared = false;
            }
            // A prepared player, say one paused on item 1, is resumed in place by calling
            // onPrepared directly, which also re-posts the notification; otherwise the current
            // index is prepared from its start, as after ACTION_RESET or an error.
            if (mPrepared)
                onPrepared(mPlayer);
            else
                play(mIndex);
        }

        @Override
        public void onPause()
        {
            mPlayer.pause();
            // mPrepared stays true, so the next Play resumes from this position.
            setState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onStop()
        {
            // The player keeps its item and position, so Play goes on from there.
            mPlayer.pause();
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onCustomAction(String action, Bundle extras)
        {
            // Drops the buffer, so Play prepares the stream afresh.
            if ("ACTION_RESET".equals(action))
            {
                mPlayer.reset();
                mPrepared = false;
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
        }

        @Override
        public void onSkipToNext()
        {
            // There is no wrap: Next at the last item and Previous at the first do nothing.
            if (mIndex + 1 < mItems.length())
                play(mIndex + 1);
        }

        @Override
        public void onSkipToPrevious()
        {
            if (mIndex > 0)
                play(mIndex - 1);
        }
    };

    private void play(int index)
    {
        mIndex = index;
        // Cleared before preparing, so a Play that arrives while buffering prepares again instead
        // of starting an unprepared player.
        mPrepared = false;
        JSONObject item = mItems.optJSONObject(index);
        // The metadata is published before the stream is prepared, so title and artist show while
        // buffering; its media id is the section id, and the item's own id goes in a custom key.
        mSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mSectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.optString("title"))
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.optString("artist"))
                .putString("__SECTION_ID__", mSectionId)
                .putString("__PLAYLIST_ID__", Settings.getGbsettingsSectionsPlaylist(mSectionId))
                .putString("__UNFORMATTED_ID__", item.optString("id"))
                .putString("__LARGE_THUMBNAIL__", item.optString("thumbnail"))
                .build());
        try
        {
            mPlayer.reset();
            mPlayer.setDataSource(item.optString("url"));
            mPlayer.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        }
        catch (IOException e)
        {
            // mPrepared stays false, so the next Play tries this item again.
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        mPrepared = true;
        player.start();
        // The notification is started before the state turns to playing, so that this change
        // reaches its callback once it is shown.
        mNotificationManager.startNotification(mSectionId, Settings.getGbsettingsSectionsPlaylist(mSectionId));
        setState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer player)
    {
        // With 3 items, finishing index 1 plays index 2; finishing index 2 stops there and keeps
        // the index.
        if (mIndex + 1 < mItems.length())
            play(mIndex + 1);
        else
            setState(PlaybackStateCompat.STATE_STOPPED);
    }

    private void setState(int state)
    {
        // With 3 items, index 0 offers only next, 1 offers both and 2 offers only previous; no
        // play or pause action is ever set here.
        long actions = (mIndex > 0 ? PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0)
                | (mIndex + 1 < mItems.length() ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT : 0);
        mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions)
                .setState(state, mPlayer.getCurrentPosition(), 1f).build());
    }
}
