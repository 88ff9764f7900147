// Stand-in for the DeltaDNA Android SDK (not served by any registry): the answer to an engagement request.
package com.deltadna.android.sdk.listeners;

import com.deltadna.android.sdk.Engagement;

public interface EngageListener<E extends Engagement> {
    void onCompleted(E engagement);

    void onError(Throwable cause);
}
