/*
 * Holds one public seven-element int array, AVERAGE_BAR, and nothing else.
 */
package com.pelvalix.record.ing;

public final class AttrIds {
  public static final int[] AVERAGE_BAR = new int[] {
    2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602
  };
}
