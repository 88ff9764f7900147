/*
 * Popup sources report a request, a show, a close and a failed show by source type, and ask
 * whether that type should show.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;

public interface PopupMgr {
    void onRequestShow(TTPsourceType sourceType);

    void onShow(TTPsourceType sourceType);

    void onClose(TTPsourceType sourceType);

    void onShowFailed(TTPsourceType sourceType);

    boolean shouldShow(TTPsourceType sourceType);
}
