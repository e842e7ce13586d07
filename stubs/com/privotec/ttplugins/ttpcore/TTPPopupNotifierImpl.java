// Stand-in for the SDK core's popup notifier: keeps and prints each pause / resume request.
package com.privotec.ttplugins.ttpcore;

import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;

public class TTPPopupNotifierImpl extends TTPRecordingService implements PopupNotifier {
    public TTPPopupNotifierImpl() {
        super("popupNotifier");
    }

    @Override
    public void requestPopupAction(Action action, String requester) {
        record(action + " " + requester);
    }
}
