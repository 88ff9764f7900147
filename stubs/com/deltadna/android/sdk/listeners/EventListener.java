// Stand-in for the DeltaDNA Android SDK (not served by any registry): the SDK's session callbacks.
package com.deltadna.android.sdk.listeners;

public interface EventListener {
    void onSessionConfigured(boolean cached);

    void onSessionConfigurationFailed(Throwable cause);

    void onImageCachePopulated();

    void onImageCachingFailed(Throwable cause);
}
