package com.tapsdk.tapad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.internal.runtime.CoreBridge;
import com.tapsdk.tapad.internal.runtime.CoreResult;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.HttpBridge;
import com.tapsdk.tapad.internal.runtime.RuntimeLoader;
import com.tapsdk.tapad.internal.runtime.RuntimePlatform;
import com.tapsdk.tapad.internal.runtime.WasmInstance;
import com.tapsdk.tapad.internal.runtime.download.DownloadHeaders;
import com.tapsdk.tapad.internal.runtime.download.DownloadManager;
import com.tapsdk.tapad.internal.runtime.download.DownloadRequest;
import com.tapsdk.tapad.internal.runtime.download.ProgressListener;
import com.tapsdk.tapad.standin.ShadowDirichletRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, not a test: `mvn test -Dtest=PlatformExample`. Starts the SDK, then makes the calls the
 * native core makes into the platform layer (an instance and an event on the core, a bundle config,
 * HTTP, an asset task, device facts, a download) on the objects the SDK's own init created,
 * against a loopback server, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("served " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            AtomicReference<String> init = new AtomicReference<>();
            DirichletAdCustomController allowAll = (DirichletAdCustomController) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {DirichletAdCustomController.class},
                    (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null);
            DirichletSdk.init(app, new DirichletAdConfig.Builder().withMediaId(1000001L)
                    .withMediaName("example").withMediaKey("0123456789abcdef".repeat(4))
                    .withCustomController(allowAll).build(), new DirichletSdk.InitListener() {
                @Override
                public void onInitSuccess() {
                    init.set("success");
                }

                @Override
                public void onInitFail(int code, String message) {
                    init.set("fail " + code + " " + message);
                }
            });
            settle(() -> init.get() != null);
            System.out.println("init: " + init.get());

            WasmInstance instance = WasmInstance.create(
                    DirichletRuntime.getInstance().getModule("core"), new RuntimePlatform()).get();
            System.out.println("core instance: " + instance.instanceId);
            instance.destroy();
            CoreResult event = CoreBridge.invokeCore(10, new JSONObject().put("event_id", "e1").put("accepted", true));
            System.out.println("core event: code=" + event.code + " " + event.payload);

            RuntimeLoader.getInstance().updateConfig(app,
                    new JSONObject("{\"enabled\":false,\"force_embedded_bundle_ids\":[\"core\"]}"), true);
            System.out.println("bundle config: " + RuntimeLoader.getInstance().bundleConfig.toJson()
                    + " active=" + DirichletRuntime.getInstance().activeBundleIds);

            HttpBridge.instance.sendRequest(1, base + "/hello", "{\"X-Example\":\"1\"}", null, 0, false);
            settle(() -> !ShadowDirichletRuntime.httpResults.isEmpty());
            ShadowDirichletRuntime.HttpResult http = ShadowDirichletRuntime.httpResults.get(0);
            System.out.println("http: token=" + http.token + " status=" + http.status + " code="
                    + http.errorCode + " body=" + new String(http.body, StandardCharsets.UTF_8));

            File png = new File(app.getFilesDir(), "probe.png");
            try (OutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            DirichletRuntime.getInstance().assetLoader.onMessage(("{\"command\":2,\"id\":1,\"source\":"
                    + JSONObject.quote(png.getAbsolutePath())
                    + ",\"timeoutMs\":15000,\"maxBytes\":1048576,\"assetType\":1}").getBytes(StandardCharsets.UTF_8));
            settle(() -> !ShadowDirichletRuntime.assetResults.isEmpty());
            System.out.println("asset: " + new String(ShadowDirichletRuntime.assetResults.get(0), StandardCharsets.UTF_8));

            JSONObject ask = new JSONObject("{\"adn_request_facts\":true,\"ad_request\":true,"
                    + "\"installed_packages\":true,\"sensors\":true}");
            DirichletRuntime.getInstance().deviceInfoProvider.applyRequestFacts(ask);
            settle(() -> !DirichletRuntime.getInstance().deviceInfoProvider.pendingFetch.get());
            System.out.println("facts: " + DirichletRuntime.getInstance().deviceInfoProvider.buildRequestFacts(ask));

            AtomicReference<String> download = new AtomicReference<>();
            DownloadManager.getInstance(app).startDownload(new DownloadRequest(
                    Collections.singletonList(base + "/game.apk"), "game.apk", null, 0L, true),
                    1, new DownloadHeaders("Game", null), (ProgressListener) Proxy.newProxyInstance(
                            getClass().getClassLoader(), new Class<?>[] {ProgressListener.class},
                            (proxy, method, args) -> {
                                // The core hears progress too; the example prints only the end.
                                if (method.getName().matches("onComplete|onFailure|onCancel")) {
                                    download.set(method.getName() + " " + Arrays.toString(args));
                                }
                                return method.getReturnType() == boolean.class ? false : null;
                            }));
            settle(() -> download.get() != null);
            System.out.println("download: " + download.get());
        } finally {
            server.stop(0);
        }
    }

    /** Runs the main looper until done, for at most 500 rounds of 20 ms. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
    }
}
