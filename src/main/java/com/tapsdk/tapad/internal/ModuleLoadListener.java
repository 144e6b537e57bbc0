package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.internal.runtime.WasmModule;

/**
 * Hears the end of an asynchronous module load started by DirichletRuntime.loadModule.
 */
public interface ModuleLoadListener {
    void onModuleLoaded(WasmModule m);

    void onModuleLoadFailed(Exception e);
}
