package com.pelvalix.record.ing.loginAndVip.model;

/**
 * Posted on EventBus whenever the logged-in user changes.
 */
public class UserEvent {
}
