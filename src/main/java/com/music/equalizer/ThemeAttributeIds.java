/*
 * Holds a fixed array of integer attribute identifiers, exposed as a public static field for other
 * code to read.
 */
package com.music.equalizer;

public final class ThemeAttributeIds {
   public static final int[] attrIds = {2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968913,
           2130969169, 2130969172, 2130969201, 2130969256, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309,
           2130969310, 2130969311, 2130969322, 2130969409, 2130969577};
}
