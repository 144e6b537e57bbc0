package com.taptap.sdk.compliance.option;

// Stand-in for the compliance service's options.
public final class TapTapComplianceOptions {
    final boolean showSwitchAccount;
    final boolean useAgeRange;

    public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) {
        this.showSwitchAccount = showSwitchAccount;
        this.useAgeRange = useAgeRange;
    }
}
