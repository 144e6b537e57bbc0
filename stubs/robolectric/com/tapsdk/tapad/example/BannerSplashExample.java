// Example (not a test; run with `mvn test -Dtest=BannerSplashExample`): inits the SDK, shows an
// auto banner in a container and a splash in another, and prints what the listeners hear.
package com.tapsdk.tapad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BannerSplashExample {
    private static final AtomicInteger heard = new AtomicInteger();

    /** Prints each callback, prefixed with the ad it belongs to. */
    static final class Printer implements DirichletAdNative.BannerAutoAdListener, DirichletAdNative.SplashAutoAdListener {
        final String ad;

        Printer(String ad) {
            this.ad = ad;
        }

        private void print(String event) {
            heard.incrementAndGet();
            System.out.println(ad + ": " + event);
        }

        @Override
        public void onAdShow() {
            print("show");
        }

        @Override
        public void onAdClick() {
            print("click");
        }

        @Override
        public void onAdClose() {
            print("close");
        }

        @Override
        public void onError(int code, String message) {
            print("error " + code + " " + message);
        }
    }

    /** Runs the main looper, advancing its clock by stepMs, until `count` callbacks were heard. */
    private static void run(int count, long stepMs) throws InterruptedException {
        for (int i = 0; i < 4000 && heard.get() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(5);
        }
    }

    @Test
    public void bannerAndSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DirichletAdCustomController noCollection = (DirichletAdCustomController) Proxy.newProxyInstance(
                DirichletAdCustomController.class.getClassLoader(), new Class<?>[] {DirichletAdCustomController.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        DirichletAdConfig config = new DirichletAdConfig.Builder().withMediaId(1000L).withMediaName("example")
                .withMediaKey("0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef")
                .withCustomController(noCollection).build();
        DirichletSdk.init(app, config, new DirichletSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                heard.incrementAndGet();
                System.out.println("init: success");
            }

            @Override
            public void onInitFail(int code, String message) {
                heard.incrementAndGet();
                System.out.println("init: failed " + code + " " + message);
            }
        });
        run(1, 0);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout bannerBox = new FrameLayout(activity);
        FrameLayout splashBox = new FrameLayout(activity);
        root.addView(bannerBox);
        root.addView(splashBox);
        activity.setContentView(root);
        DirichletAdNative ads = DirichletAdManager.get().createAdNative(activity);

        ads.showBannerAutoAd(new DirichletAdRequest.Builder().withSpaceId(5001L).withSlideInternal(3).build(),
                activity, bannerBox, new Printer("banner"));
        ads.showSplashAutoAd(new DirichletAdRequest.Builder().withSpaceId(5002L).build(), splashBox,
                new Printer("splash"));
        run(3, 0);
        System.out.println("banner container: " + bannerBox.getChildCount() + " view(s); splash container: "
                + splashBox.getChildCount() + " view(s)");
        // The splash closes after its time on screen; the banner refreshes after its 3 s interval.
        run(5, 500);
        ads.showSplashAutoAd(new DirichletAdRequest.Builder().withSpaceId(5002L).build(), null, new Printer("splash"));
        root.removeView(bannerBox);
        System.out.println("banner released on detach: " + (bannerBox.getChildCount() == 0));
    }
}
