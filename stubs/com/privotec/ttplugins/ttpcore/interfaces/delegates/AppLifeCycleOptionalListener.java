// Stand-in for the SDK core's lifecycle listener: every callback is optional.
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

import com.privotec.ttplugins.ttpcore.TTPSessionMgr;

public interface AppLifeCycleOptionalListener {
    default void onStart() {}

    default void onResume(TTPSessionMgr.SessionState sessionState) {}

    default void onPaused() {}
}
