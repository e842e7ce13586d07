// Stand-in for the SDK core's popup manager interface: decides whether a popup may show and keeps count of the shown ones.
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;

public interface PopupMgr {
    boolean shouldShow(TTPsourceType source);

    String shouldShowStatus(TTPsourceType source, String location);

    void onRequestShow(TTPsourceType source);

    void onShow(TTPsourceType source);

    void onShow(TTPsourceType source, String location, String adProvider);

    void onDidShow(TTPsourceType source);

    void onShowFailed(TTPsourceType source);

    void onClose(TTPsourceType source);
}
