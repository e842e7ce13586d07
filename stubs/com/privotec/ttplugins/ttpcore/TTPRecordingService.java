// Stand-in for the SDK core: the base of its stand-in services that the host hands in and that only take calls;
// each keeps and prints every call it receives, so that a run shows what the plug-ins reported.
package com.privotec.ttplugins.ttpcore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TTPRecordingService {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String name;

    protected TTPRecordingService(String name) {
        this.name = name;
    }

    protected void record(String call) {
        received.add(call);
        System.out.println("[" + name + "] " + call);
    }
}
