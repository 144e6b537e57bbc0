/*
 * Checks CloudGameUtils.isCloudGame against Robolectric's bind-service shadow. The test launches
 * AppActivity and registers a binder for the cloud daemon's intent, so the check's bind succeeds.
 * It then declares that action unbindable, so the same check's bind is refused. A null activity is
 * checked last.
 */
package com.taptap.sdk.login.impl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The cloud-game check. */
@RunWith(RobolectricTestRunner.class)
public class CloudGameUtilsTest {
    @Test
    public void cloudGameWhenDaemonBinds() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowApplication app = shadowOf(activity.getApplication());
        Intent daemon = new Intent("com.cloud.taptap.gaming.daemon").setPackage("com.cloud.taptap.gaming");
        app.setComponentNameAndServiceForBindServiceForIntent(
            daemon, new ComponentName("com.cloud.taptap.gaming", "Daemon"), new Binder());
        assertTrue(CloudGameUtils.INSTANCE.isCloudGame(activity));
        // After a true result, exactly one connection has been unbound, so the check releases the
        // service it bound.
        assertEquals(1, app.getUnboundServiceConnections().size());

        app.declareActionUnbindable("com.cloud.taptap.gaming.daemon");
        assertFalse(CloudGameUtils.INSTANCE.isCloudGame(activity));
        // The count stays at 1: a refused bind leaves no new connection to release.
        assertEquals(1, app.getUnboundServiceConnections().size());

        // The check needs a real context and does not treat null as "not cloud".
        assertThrows(NullPointerException.class, () -> CloudGameUtils.INSTANCE.isCloudGame(null));
    }
}
