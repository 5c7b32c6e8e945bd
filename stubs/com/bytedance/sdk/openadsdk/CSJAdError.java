// A stand-in for the Pangle ad SDK's CSJAdError: the stand-in's loads never fail, so it carries nothing.
package com.bytedance.sdk.openadsdk;

/**
 * Empty here; Pangle's CSJAdError gives a code and a message.
 */
public class CSJAdError {
}
