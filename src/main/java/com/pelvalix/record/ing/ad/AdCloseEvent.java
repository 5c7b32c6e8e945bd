package com.pelvalix.record.ing.ad;

/**
 * 广告关闭事件
 */
public class AdCloseEvent {
}
