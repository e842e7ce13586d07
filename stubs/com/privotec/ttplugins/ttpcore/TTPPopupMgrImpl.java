// Stand-in for the SDK core's popup manager: allows every popup unless told otherwise, and keeps and prints each call.
package com.privotec.ttplugins.ttpcore;

import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;

public class TTPPopupMgrImpl extends TTPRecordingService implements PopupMgr {
    public boolean allowShow = true;

    public TTPPopupMgrImpl() {
        super("popupMgr");
    }

    @Override
    public boolean shouldShow(TTPsourceType source) {
        return allowShow;
    }

    @Override
    public String shouldShowStatus(TTPsourceType source, String location) {
        return allowShow ? "should show" : "should not show";
    }

    @Override
    public void onRequestShow(TTPsourceType source) {
        record("onRequestShow " + source);
    }

    @Override
    public void onShow(TTPsourceType source) {
        record("onShow " + source);
    }

    @Override
    public void onShow(TTPsourceType source, String location, String adProvider) {
        record("onShow " + source + " " + location + " " + adProvider);
    }

    @Override
    public void onDidShow(TTPsourceType source) {
        record("onDidShow " + source);
    }

    @Override
    public void onShowFailed(TTPsourceType source) {
        record("onShowFailed " + source);
    }

    @Override
    public void onClose(TTPsourceType source) {
        record("onClose " + source);
    }
}
