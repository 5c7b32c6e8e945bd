// A stand-in for the Pangle ad SDK's PersonalizationPrompt, the personalisation entry of a dislike menu.
package com.bytedance.sdk.openadsdk;

public class PersonalizationPrompt {
}
