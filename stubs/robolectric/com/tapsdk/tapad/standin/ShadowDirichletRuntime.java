package com.tapsdk.tapad.standin;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in for the native ad core's runtime side: takes a module's bundle and gives it a handle,
// and records what HttpBridge and AssetLoader deliver to the core.
@Implements(DirichletRuntime.class)
public class ShadowDirichletRuntime {

    /** One HTTP result as the core's receiver got it. */
    public static final class HttpResult {
        public final int token;
        public final int status;
        public final int errorCode;
        public final String headers;
        public final byte[] body;

        HttpResult(int token, int status, int errorCode, String headers, byte[] body) {
            this.token = token;
            this.status = status;
            this.errorCode = errorCode;
            this.headers = headers;
            this.body = body;
        }
    }

    private static final AtomicLong lastHandle = new AtomicLong();

    public static final List<HttpResult> httpResults = new CopyOnWriteArrayList<>();
    public static final List<byte[]> assetResults = new CopyOnWriteArrayList<>();

    /** An empty bundle is refused with handle 0. */
    @Implementation
    protected static long nativeLoadModule(String id, byte[] bundle) {
        if (bundle == null || bundle.length == 0) {
            return 0L;
        }
        return lastHandle.incrementAndGet();
    }

    @Implementation
    protected void dispatchHttpResponse(int token, int status, int errorCode, String headersJson,
                                        byte[] body) {
        httpResults.add(new HttpResult(token, status, errorCode, headersJson, body));
    }

    @Implementation
    protected void deliverAssetResult(byte[] data) {
        assetResults.add(data);
    }
}
