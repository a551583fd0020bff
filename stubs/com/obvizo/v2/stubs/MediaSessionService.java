/*
 * Stand-in for Android's media-session service, which Robolectric lacks. It carries a controller's
 * commands to the session's callback, and the session's metadata, playback state and release to
 * the controllers of its token, as the system does. Controller lets Android's own MediaController
 * code, not Robolectric's ShadowMediaController, talk to it.
 */
package com.obvizo.v2.stubs;

import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MediaSessionManager.class)
public class MediaSessionService extends ShadowMediaSessionManager
{
    @Implementation
    protected ISession createSession(MediaSession.CallbackStub session, String tag, Bundle sessionInfo)
    {
        List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
        Object[] held = new Object[2]; // the metadata and the playback state
        Binder binder = new Binder();
        int pid = Process.myPid();
        int uid = Process.myUid();
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName())
            {
                case "asBinder":
                    return binder;
                case "getController":
                    // A single proxy serves as both the session and its controller, unlike the
                    // system service, which gives the controller a binder of its own.
                    return proxy;
                case "setMetadata":
                    held[0] = args[0];
                    for (ISessionControllerCallback controller : controllers)
                        controller.onMetadataChanged((MediaMetadata) args[0]);
                    break;
                case "setPlaybackState":
                    held[1] = args[0];
                    for (ISessionControllerCallback controller : controllers)
                        controller.onPlaybackStateChanged((PlaybackState) args[0]);
                    break;
                case "destroySession":
                    for (ISessionControllerCallback controller : controllers)
                        controller.onSessionDestroyed();
                    controllers.clear();
                    break;
                case "registerCallback":
                    controllers.add((ISessionControllerCallback) args[1]);
                    break;
                case "unregisterCallback":
                    controllers.remove(args[0]);
                    break;
                case "getMetadata":
                    return held[0];
                case "getPlaybackState":
                    return held[1];
                case "playFromMediaId":
                    // pid and uid are always this process's own, whereas the system service passes
                    // those of the controller that sent the command.
                    session.onPlayFromMediaId((String) args[0], pid, uid, (String) args[1], (Bundle) args[2]);
                    break;
                case "pause":
                    session.onPause((String) args[0], pid, uid);
                    break;
                case "stop":
                    session.onStop((String) args[0], pid, uid);
                    break;
                case "sendCustomAction":
                    session.onCustomAction((String) args[0], pid, uid, (String) args[1], (Bundle) args[2]);
                    break;
                case "next":
                    session.onNext((String) args[0], pid, uid);
                    break;
                case "previous":
                    session.onPrevious((String) args[0], pid, uid);
                    break;
            }
            // Anything else answers the type's default.
            Class<?> type = method.getReturnType();
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        };
        return (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(),
                new Class<?>[] {ISession.class, ISessionController.class}, handler);
    }

    @Implements(MediaController.class)
    public static class Controller
    {
    }
}
