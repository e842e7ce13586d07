// Stand-in for the SDK core's session manager: counts the sessions of the app, the first being number 1.
package com.privotec.ttplugins.ttpcore;

public class TTPSessionMgr {
    public enum SessionState { APP_START, NEW_SESSION, SAME_SESSION }

    private int sessionNumber;

    public TTPSessionMgr(int sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    public static boolean isNewSession(SessionState sessionState) {
        return sessionState != SessionState.SAME_SESSION;
    }

    public SessionState startNewSession() {
        sessionNumber++;
        return SessionState.NEW_SESSION;
    }

    public boolean isFirstSession() {
        return sessionNumber == 1;
    }

    public int getSessionNumber() {
        return sessionNumber;
    }
}
