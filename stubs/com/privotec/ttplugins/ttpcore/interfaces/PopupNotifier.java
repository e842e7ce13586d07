// Stand-in for the SDK core's popup notifier interface: asks the game to pause or resume around a popup.
package com.privotec.ttplugins.ttpcore.interfaces;

public interface PopupNotifier {
    enum Action { PAUSE, RESUME }

    void requestPopupAction(Action action, String requester);
}
