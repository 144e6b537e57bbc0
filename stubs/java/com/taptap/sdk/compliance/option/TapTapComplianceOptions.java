package com.taptap.sdk.compliance.option;

// Stand-in for the compliance service's options.
public final class TapTapComplianceOptions {
    public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) {
    }
}
