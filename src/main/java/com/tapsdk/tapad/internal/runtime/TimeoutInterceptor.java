/*
 * Applies one deadline per call through a CallTimeout scope that is entered before the chain
 * proceeds. When the response has a body to read, the scope goes to the wrapping TimedSource, and
 * the method returns without exiting it. Otherwise the scope completes and exits here. Any failure
 * exits the scope before the error is rethrown.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 应用层网络超时拦截器。
 * 用 CallTimeout 包住整个调用；响应带有 body 时，超时监控一直延续到 body 读取结束。
 */
public final class TimeoutInterceptor implements okhttp3.Interceptor {
    public final long timeout;
    public final TimeUnit timeUnit;

    public TimeoutInterceptor(long timeout, TimeUnit timeUnit) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    /**
     * 拦截器主入口。
     *
     * @param chain 当前 OkHttp 拦截器链。
     * @return 已挂接超时包装的响应对象。
     */
    @Override
    public final okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
        okhttp3.Call call = chain.call();
        CallTimeout scope = new CallTimeout(call);
        scope.timeout(timeout, timeUnit);
        scope.enter();
        okhttp3.Response response;
        try {
            try {
                response = chain.proceed(chain.request());
                okhttp3.ResponseBody body = response.body();
                final boolean isHttp1 =
                        response.protocol() == okhttp3.Protocol.HTTP_1_0
                                || response.protocol() == okhttp3.Protocol.HTTP_1_1;
                // HTTP/1 responses with a Content-Length of 0 skip wrapping. HTTP/2 bodies, and
                // HTTP/1 bodies of unknown (-1) or positive length, are wrapped.
                if (body != null && (!isHttp1 || body.contentLength() != 0L)) {
                    // 带 body 的响应由包装后的 source 在读取结束时退出超时监控。
                    okio.BufferedSource source = okio.Okio.buffer(
                            new TimedSource(body.source(), isHttp1, body, scope));
                    return response.newBuilder()
                            .body(new TimedResponseBody(body, source))
                            .build();
                }
                // 没有 body 时立刻结束监控。
                scope.complete();
            } catch (IOException e) {
                // Rethrows whatever wrapException builds from the IOException.
                throw scope.wrapException(e);
            }
        } catch (Throwable t) {
            // Exits on any failure, including one thrown by wrapException, before rethrowing.
            scope.exit();
            throw t;
        }
        // Reached only on the no-body path, after complete.
        scope.exit();
        return response;
    }
}
