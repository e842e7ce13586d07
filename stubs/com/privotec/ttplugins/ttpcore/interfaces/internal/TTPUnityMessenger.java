// Stand-in for the SDK core's bridge to the Unity game: sends a message to the game's object.
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPUnityMessenger {
    void unitySendMessage(String method, String message);
}
