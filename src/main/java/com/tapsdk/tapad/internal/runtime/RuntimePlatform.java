package com.tapsdk.tapad.internal.runtime;

/**
 * The platform side of one core instance. WasmInstance registers it in DirichletRuntime.platforms
 * under the instance id.
 */
public class RuntimePlatform {
}
