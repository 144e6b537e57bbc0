package com.tapsdk.tapad.internal.ionia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.platform.DeviceInfoProvider;
import com.tapsdk.tapad.internal.platform.PackageRequestErrorHandler;
import com.tapsdk.tapad.internal.platform.PackageRequestHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The ad config the app gave at init, known by its custom controller. Its key is 0 before init
 * and changes with every new controller, so facts read under an older config are not reused.
 */
public final class AdConfigStore {
    public static final AdConfigStore INSTANCE = new AdConfigStore();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "tapad-packages");
        thread.setDaemon(true);
        return thread;
    });
    private TapAdCustomController keyedController;
    private long key;

    private AdConfigStore() {
    }

    public synchronized long currentKey() {
        TapAdCustomController controller = DeviceInfoProvider.customController;
        if (controller == null) return 0L;
        if (controller != keyedController) {
            keyedController = controller;
            key++;
        }
        return key;
    }

    /**
     * Reads the installed packages on a background thread. The handler always gets one answer:
     * the list, or what the error handler gives for a failed read. A refused dispatch throws.
     */
    public void queryInstalledPackages(PackageRequestErrorHandler onError,
                                       PackageRequestHandler onResult) {
        Context context = onResult.provider.context;
        executor.execute(() -> {
            PackageListResponse response;
            try {
                response = readInstalledPackages(context);
            } catch (Throwable t) {
                response = onError.onError(t);
            }
            onResult.onResponse(response);
        });
    }

    private static PackageListResponse readInstalledPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        List<InstalledPackage> packages = new ArrayList<>();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            boolean excluded = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || context.getPackageName().equals(app.packageName);
            packages.add(new InstalledPackage(app.packageName, excluded));
        }
        return new PackageListResponse(PackageListResponse.CODE_OK, packages);
    }
}
