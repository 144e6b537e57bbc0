package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;

import com.tapsdk.tapad.group.DirichletSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches configured bundles on its own thread, checks size and sha256, and installs them as the
 * slot's current bundle through BundleStateManager.
 */
public final class BundleManager {
    public static volatile BundleManager instance;

    public final Context context;
    public final BundleStateManager state;
    public final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(12L, TimeUnit.SECONDS)
            .readTimeout(25L, TimeUnit.SECONDS)
            .build();
    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dirichlet-bundles");
        t.setDaemon(true);
        return t;
    });

    public BundleManager(Context context) {
        this.context = context;
        this.state = new BundleStateManager(context);
    }

    /**
     * Installs each configured bundle not forced to its embedded copy (active), then hands the
     * ids that were installed to listener, when there are any.
     */
    public void sync(List<BundleDescriptor> configured, Set<String> active,
                     Consumer<Set<String>> listener) {
        List<BundleDescriptor> bundles = new ArrayList<>(configured);
        Set<String> embedded = new HashSet<>(active);
        executor.execute(() -> {
            LinkedHashSet<String> installed = new LinkedHashSet<>();
            for (BundleDescriptor bundle : bundles) {
                if (!embedded.contains(bundle.id) && install(bundle)) {
                    installed.add(bundle.id);
                }
            }
            if (!installed.isEmpty()) {
                listener.accept(installed);
            }
        });
    }

    /**
     * Refused when this SDK is outside the bundle's range or the registry rejects it. A download
     * that fails its checks is recorded as a failed version.
     */
    public boolean install(BundleDescriptor bundle) {
        int sdk = DirichletSdk.getVersion();
        if (sdk < bundle.minSdkVersionCode || sdk > bundle.maxSdkVersionCode
                || state.findRejectionReason(bundle) != null) {
            return false;
        }
        long version = bundle.bundleVersionCode;
        state.stageVersion(version, bundle.id);
        File archive = BundlePaths.archive(context, bundle.id);
        File slot = BundlePaths.slotDir(context, bundle.id);
        File current = new File(slot, "current.drch");
        try {
            download(bundle, archive);
            long oldCurrent = state.getCurrentVersion(bundle.id);
            state.recordActivationAttempt(version, bundle.id);
            if ((!slot.isDirectory() && !slot.mkdirs())
                    || (current.isFile() && !current.renameTo(new File(slot, "previous.drch")))
                    || !archive.renameTo(current)) {
                throw new IOException("cannot move bundle into its slot");
            }
            state.confirmPromotion(version, oldCurrent, bundle.id);
            state.activateVersion(version, oldCurrent, bundle.id);
            return true;
        } catch (IOException e) {
            archive.delete();
            state.recordFailure(version, bundle.id);
            return false;
        }
    }

    private void download(BundleDescriptor bundle, File archive) throws IOException {
        File dir = archive.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        long total = 0L;
        try (Response response = client.newCall(new Request.Builder().url(bundle.url).get().build())
                .execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(archive)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    total += n;
                    if (total > bundle.sizeBytes) {
                        throw new IOException("bundle larger than declared");
                    }
                    sha256.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
            }
        }
        if (total != bundle.sizeBytes) {
            throw new IOException("bundle size mismatch");
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256.digest()) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        if (!hex.toString().equals(bundle.sha256)) {
            throw new IOException("bundle sha256 mismatch");
        }
    }
}
