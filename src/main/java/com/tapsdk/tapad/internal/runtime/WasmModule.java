/*
 * Exposes a native module's functions to Java, passing the handle first on every call. The
 * byte-returning operations share one pattern. They refuse empty input with a fixed negative code,
 * let native write into a fresh scratch buffer, and copy out only the bytes it reports.
 * postCallIntAsync runs a native call on the DirichletRuntime executor and delivers the int to the
 * main thread through postResult and mainHandler.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.Arrays;

import okhttp3.Request;

/**
 * WASM 模块的 JNI 胶水层。
 *
 * <p>所有 JNI 函数都以 {@code moduleHandle} 作首参。
 */
public class WasmModule {

    public static long monotonicTimeMs() {
        return nativeMonotonicTimeMs();
    }

    /** 同步调用 native 函数并返回 int 结果。 */
    public final int postCallInt(String signal, Object... args) {
        // Calls native directly on the caller's thread.
        return nativePostCallIntSync(handle, signal, args);
    }

    public final CoreReply coreState(int action, byte[] request) {
        // Empty or null input is refused with a fixed negative code before any native call.
        if (request == null || request.length == 0) {
            return new CoreReply(-9711, new byte[0]);
        }
        // A new buffer is allocated on each call, so concurrent calls never share scratch space.
        byte[] scratch = new byte[262144]; // 256 KiB
        int written = nativeCoreState(handle, action, request, scratch);
        // Zero or negative counts are passed through as the reply code, with no data.
        if (written <= 0) {
            return new CoreReply(written, new byte[0]);
        }
        // A count larger than the buffer is reported as a separate fixed code instead of being
        // copied.
        if (written > scratch.length) {
            return new CoreReply(-9715, new byte[0]);
        }
        // Example: written = 1200 yields code 1200 and the first 1200 bytes of scratch.
        return new CoreReply(written, Arrays.copyOf(scratch, written));
    }

    public final SnapshotReply fallbackDisplaySnapshot(int width, int height) {
        // Non-positive dimensions are refused before native runs. The reply handling that follows
        // mirrors coreState.
        if (width <= 0 || height <= 0) {
            return new SnapshotReply(-9211, new byte[0]);
        }
        byte[] scratch = new byte[65536]; // 64 KiB
        int written = nativeFallbackDisplaySnapshot(handle, width, height, scratch);
        if (written <= 0) {
            return new SnapshotReply(written, new byte[0]);
        }
        if (written > scratch.length) {
            return new SnapshotReply(-9215, new byte[0]);
        }
        return new SnapshotReply(written, 0, Arrays.copyOf(scratch, written));
    }

    public final Request buildSecurityHttpRequest(
            int action,
            byte[] request,
            String kind,
            String primaryUrl,
            String fallbackUrl) {
        // Only fallbackUrl may be null. If any required input is missing, this returns null
        // instead of a request.
        if (request == null || kind == null || primaryUrl == null) return null;
        return nativeBuildSecurityHttpRequest(
                handle, action, request, kind, primaryUrl, fallbackUrl);
    }

    /** 在运行时执行器上同步调用 native 函数，并把结果回调到主线程。 */
    public final void postCallIntAsync(String signal, IntCallback callback, Object... args) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // accepted is false when the executor refuses the task, and the check below handles that
        // case.
        boolean accepted = runtime.post(() -> {
            int result;
            try {
                result = nativePostCallIntSync(handle, signal, args);
            } catch (RuntimeException | Error throwable) {
                // native 失败时仍以 0 回调，再把异常抛出。
                postResult(callback, 0);
                throw throwable;
            }
            // Delivery goes back through the executor before it reaches the main thread, and a
            // null callback skips it. Example: native returns 7, then the second task runs
            // postResult(callback, 7), which posts onResult(7) to the main looper.
            if (callback != null && !runtime.post(() -> postResult(callback, result))) {
                // 执行器拒绝时直接投递结果。
                postResult(callback, result);
            }
        });
        // The 0 delivered here cannot be told apart from a native result of 0.
        if (!accepted) {
            // 执行器拒绝任务时以 0 回调。
            postResult(callback, 0);
        }
    }

    /** 把结果投递到主线程。 */
    public final void postResult(IntCallback callback, int result) {
        // A null callback is ignored. Otherwise onResult runs later on the main looper, never
        // inline.
        if (callback != null) {
            mainHandler.post(() -> callback.onResult(result));
        }
    }

    public final boolean hasFunction(String signal) {
        return nativeHasFunction(handle, signal);
    }

    public final boolean recordMotionEvent(String entrypoint, MotionEvent event) {
        // Returns false without calling native for a null or empty entrypoint or a null event.
        if (entrypoint == null || entrypoint.length() == 0 || event == null) {
            return false;
        }
        return nativeRecordSecurityMotionEvent(handle, entrypoint, event);
    }

    public final byte[] guardedSecurityExec(
            int capability,
            byte[] request,
            SecurityExecPermission permission) {
        // Without a permission object nothing reaches native, and an empty array is returned. The
        // request itself is not checked here.
        if (permission == null) {
            return new byte[0];
        }
        return nativeGuardedSecurityExec(handle, capability, request, permission);
    }

    public final PoolReply mediationPool(int action, byte[] request) {
        // Uses the same reply pattern as coreState, with its own pair of fixed error codes.
        if (request == null || request.length == 0) {
            return new PoolReply(-9811, new byte[0]);
        }
        byte[] scratch = new byte[262144]; // 256 KiB
        int written = nativeMediationPool(handle, action, request, scratch);
        if (written <= 0) {
            return new PoolReply(written, new byte[0]);
        }
        if (written > scratch.length) {
            return new PoolReply(-9815, new byte[0]);
        }
        return new PoolReply(written, Arrays.copyOf(scratch, written));
    }

    /** 调用一个无返回值的 native 函数。 */
    public final void postCallVoid(String signal, Object... args) {
        nativePostCallVoid(handle, signal, args);
    }

    /** 同步调用一个无返回值的 native 函数。 */
    public final void postCallVoidSync(String signal, Object... args) {
        nativePostCallVoidSync(handle, signal, args);
    }

    public final ProtocolReply mediationProtocol(int action, byte[] request) {
        if (request == null || request.length == 0) {
            return new ProtocolReply(-9611, new byte[0]);
        }
        // This is the largest scratch buffer in the class, at 2 MiB. Otherwise it follows the same
        // pattern as coreState.
        byte[] scratch = new byte[2097152];
        int written = nativeMediationProtocol(handle, action, request, scratch);
        if (written <= 0) {
            return new ProtocolReply(written, new byte[0]);
        }
        if (written > scratch.length) {
            return new ProtocolReply(-9615, new byte[0]);
        }
        return new ProtocolReply(written, 0, Arrays.copyOf(scratch, written));
    }

    public final byte[] securityExec(int capability, byte[] request) {
        // Passes straight through with no input checks, unlike guardedSecurityExec.
        return nativeSecurityExec(handle, capability, request);
    }

    /** 受保护安全执行时交给 native 的权限判定。 */
    public interface SecurityExecPermission {
        /**
         * Handed to native together with the guarded request.
         */
        boolean isAllowed();
    }

    // --- natives ------------------------------------------------------------

    private static native long nativeMonotonicTimeMs();

    /**
     * 同步 post call，直接返回 wasm 侧 int 结果。
     */
    private native int nativePostCallIntSync(long moduleHandle, String signal, Object[] args);

    private native boolean nativeHasFunction(long moduleHandle, String symbol);

    /**
     * For these scratch-based natives, the Java wrappers read the return as the number of bytes
     * written into scratch, or as a code when it is 0 or less.
     */
    private native int nativeMediationPool(
            long moduleHandle,
            int action,
            byte[] request,
            byte[] scratch);

    private native int nativeMediationProtocol(
            long moduleHandle,
            int action,
            byte[] request,
            byte[] scratch);

    private native int nativeCoreState(
            long moduleHandle,
            int action,
            byte[] request,
            byte[] scratch);

    private native int nativeFallbackDisplaySnapshot(
            long moduleHandle,
            int width,
            int height,
            byte[] scratch);

    private native Request nativeBuildSecurityHttpRequest(
            long moduleHandle,
            int action,
            byte[] request,
            String kind,
            String primaryUrl,
            String fallbackUrl);

    private native byte[] nativeSecurityExec(
            long moduleHandle,
            int capability,
            byte[] request);

    private native boolean nativeRecordSecurityMotionEvent(
            long moduleHandle,
            String entrypoint,
            MotionEvent event);

    private native void nativePostCallVoid(
            long moduleHandle,
            String signal,
            Object[] args);

    private native void nativePostCallVoidSync(
            long moduleHandle,
            String signal,
            Object[] args);

    private native byte[] nativeGuardedSecurityExec(
            long moduleHandle,
            int capability,
            byte[] request,
            SecurityExecPermission permission);

    /**
     * Fixed at construction and passed as the first argument of every native call.
     */
    public final long handle;
    /** 异步结果在主线程完成。 */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WasmModule(long handle) {
        this.handle = handle;
    }
}
