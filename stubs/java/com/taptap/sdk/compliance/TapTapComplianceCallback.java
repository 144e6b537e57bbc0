package com.taptap.sdk.compliance;

import java.util.Map;

// Stand-in for the compliance (play-time check) service's result callback.
public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, ?> data);
}
