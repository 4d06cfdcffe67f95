/*
 * Declares an empty final class with no members or behavior.
 */
package com.lanrivex.ota;

public final class OtaRules$$ExternalSyntheticBackport0 {}
