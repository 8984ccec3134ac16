/* Stand-in for Google Cast (it needs a Cast device). */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the current session, at most one, and tells the listeners of each step of its life. */
public class SessionManager {
    private final CastContext mCastContext;
    private final List<SessionManagerListener<CastSession>> mListeners = new CopyOnWriteArrayList<>();
    private CastSession mCurrentSession;

    SessionManager(CastContext castContext) {
        mCastContext = castContext;
    }

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        mListeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        mListeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return mCurrentSession;
    }

    /**
     * The host's part, for tests and the example run: a person picks the named device in the Cast
     * dialog, so the current session ends and one on that device starts.
     */
    public CastSession startSession(String deviceName) {
        endCurrentSession(true);
        CastSession session = new CastSession(new CastDevice(deviceName));
        mCastContext.castStateChanged(CastContext.CONNECTING);
        for (SessionManagerListener<CastSession> listener : mListeners) {
            listener.onSessionStarting(session);
        }
        session.setConnected(true);
        mCurrentSession = session;
        mCastContext.castStateChanged(CastContext.CONNECTED);
        String sessionId = UUID.randomUUID().toString();
        for (SessionManagerListener<CastSession> listener : mListeners) {
            listener.onSessionStarted(session, sessionId);
        }
        return session;
    }

    /** Ends the current session, if any; its receiver stops playing either way. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = mCurrentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<CastSession> listener : mListeners) {
            listener.onSessionEnding(session);
        }
        session.setConnected(false);
        mCurrentSession = null;
        mCastContext.castStateChanged(CastContext.NOT_CONNECTED);
        for (SessionManagerListener<CastSession> listener : mListeners) {
            listener.onSessionEnded(session, CastStatusCodes.SUCCESS);
        }
    }
}
