/*
 * Builds the JSON of privacy switches. buildDefault copies each controller answer, or gives false
 * for all nine keys when the controller is null. buildForAdRequest starts from that and clears the
 * four switches whose runtime permission is not granted. The context is read only for those
 * permission checks.
 */
package com.tapsdk.tapad.internal.runtime;

import android.Manifest;
import android.content.Context;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.utils.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The privacy switches ad networks receive with a request: what the app's custom controller allows
 * (all off without a controller).
 */
public final class AdnFactsBuilder {
    /** The controller's answers as they are. */
    public static JSONObject buildDefault(TapAdCustomController controller, Context context)
            throws JSONException {
        // Short-circuiting on this flag keeps a null controller from being called, so with no
        // controller every key is false.
        boolean on = controller != null;
        return new JSONObject()
                .put("can_use_location", on && controller.isCanUseLocation())
                .put("can_use_phone_state", on && controller.isCanUsePhoneState())
                .put("can_use_wifi_state", on && controller.isCanUseWifiState())
                .put("can_use_write_external", on && controller.isCanUseWriteExternal())
                .put("can_use_app_list", on && controller.alist())
                .put("can_use_oaid", on && controller.isCanUseOaid())
                .put("can_use_android_id", on && controller.isCanUseAndroidId())
                .put("can_use_mac_address", on && controller.isCanUsePhoneMacAddress())
                .put("can_use_sensor", on && controller.isCanUseSensor());
    }

    /** For an ad request a switch that needs a runtime permission is on only while it is granted. */
    public static JSONObject buildForAdRequest(TapAdCustomController controller, Context context)
            throws JSONException {
        JSONObject facts = buildDefault(controller, context);
        // Location is checked against ACCESS_COARSE_LOCATION only, not the fine permission.
        requireGrant(facts, "can_use_location", context, Manifest.permission.ACCESS_COARSE_LOCATION);
        requireGrant(facts, "can_use_phone_state", context, Manifest.permission.READ_PHONE_STATE);
        requireGrant(facts, "can_use_wifi_state", context, Manifest.permission.ACCESS_WIFI_STATE);
        requireGrant(facts, "can_use_write_external", context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app list, OAID, Android ID, MAC address and sensor switches keep the controller's
        // answers unchanged.
        return facts;
    }

    private static void requireGrant(JSONObject facts, String key, Context context,
                                     String permission) throws JSONException {
        // A switch that is already false stays false with no permission check, so this can only
        // turn a switch off, never on.
        if (facts.optBoolean(key) && !PermissionUtils.hasPermission(context, permission))
            facts.put(key, false);
    }
}
