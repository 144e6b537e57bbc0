package com.tapsdk.tapad.internal.runtime;

/**
 * 默认空监听器。
 * 不需要指标监听的请求使用这个空实现。
 */
public final class NoopEventListener extends okhttp3.EventListener {
}
