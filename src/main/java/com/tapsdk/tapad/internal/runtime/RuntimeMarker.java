/*
 * Declares an empty public class in this package, with no members.
 */
package com.tapsdk.tapad.internal.runtime;

public class RuntimeMarker {}
