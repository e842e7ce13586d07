// Stand-in for the SDK core's bridge to a Unity game (no Unity here): keeps and prints each message.
package com.privotec.ttplugins.ttpcore;

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

public class TTPUnityMessengerImpl extends TTPRecordingService implements TTPUnityMessenger {
    public TTPUnityMessengerImpl() {
        super("unity");
    }

    @Override
    public void unitySendMessage(String method, String message) {
        record(method + " " + message);
    }
}
