package com.tapsdk.tapad;

/**
 * What the app lets the SDK collect. The platform layer reads it for device facts and for the
 * privacy switches handed to ad networks.
 */
public interface TapAdCustomController {
    boolean isCanUseLocation();

    boolean isCanUsePhoneState();

    boolean isCanUseWifiState();

    boolean isCanUseWriteExternal();

    /** Whether the installed-app list may be read. */
    boolean alist();

    boolean isCanUseOaid();

    boolean isCanUseAndroidId();

    boolean isCanUsePhoneMacAddress();

    boolean isCanUseSensor();
}
