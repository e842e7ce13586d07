// Stand-in for the SDK core's lifecycle manager: the host calls onStart / onResume / onPaused, and each is passed to the listeners.
package com.privotec.ttplugins.ttpcore;

import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import java.util.ArrayList;
import java.util.List;

public class TTPAppLifeCycleMgr {
    private final List<AppLifeCycleOptionalListener> listeners = new ArrayList<>();

    public void register(AppLifeCycleOptionalListener listener) {
        listeners.add(listener);
    }

    public void onStart() {
        for (AppLifeCycleOptionalListener listener : listeners) listener.onStart();
    }

    public void onResume(TTPSessionMgr.SessionState sessionState) {
        for (AppLifeCycleOptionalListener listener : listeners) listener.onResume(sessionState);
    }

    public void onPaused() {
        for (AppLifeCycleOptionalListener listener : listeners) listener.onPaused();
    }
}
