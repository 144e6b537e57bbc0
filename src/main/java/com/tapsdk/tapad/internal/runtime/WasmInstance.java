/*
 * Wraps one native instance id of a WasmModule. create asks the module for an id, registers the
 * wrapper and its platform in DirichletRuntime under that id, and hands back only a weak
 * reference. destroy tears down the native side and then calls runtime.removeInstance.
 */
package com.tapsdk.tapad.internal.runtime;

import java.lang.ref.WeakReference;

/** WASM 核心实例生命周期包装，集中处理创建、存活判定和销毁清理。 */
public final class WasmInstance {

    public boolean destroyed;
    public final int instanceId;
    public final WasmModule module;

    public WasmInstance(int instanceId, WasmModule module, RuntimePlatform platform) {
        this.instanceId = instanceId;
        this.module = module;
    }

    public static WeakReference<WasmInstance> create(WasmModule module, RuntimePlatform platform) {
        // Every failure returns an empty weak reference rather than null: null input, a throwing
        // native call, or an id of 0 or less.
        if (module == null || platform == null) return new WeakReference<>(null);

        int instanceId;
        try {
            instanceId = module.postCallInt("ad_create_instance");
        } catch (Throwable e) {
            return new WeakReference<>(null);
        }
        if (instanceId <= 0) return new WeakReference<>(null);

        WasmInstance instance = new WasmInstance(instanceId, module, platform);
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // The two maps are locked separately, one after the other.
        synchronized (runtime.instances) {
            runtime.instances.put(instanceId, instance);
        }
        synchronized (runtime.platforms) {
            runtime.platforms.put(instanceId, platform);
        }
        return new WeakReference<>(instance);
    }

    public final synchronized void destroy() {
        if (destroyed) {
            return;
        }
        // The flag is set before the native call, so a second destroy returns early even if the
        // native destroy throws.
        destroyed = true;
        try {
            module.postCallVoid("ad_destroy_instance", instanceId);
        } catch (Throwable ignored) {
            // native 销毁失败不影响后续的运行时清理。
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.removeInstance(instanceId);
    }

    public final synchronized boolean isDestroyed() {
        return destroyed;
    }
}
