package com.texfilter;

/**
 * Replacement for the outside GL filter library (com.texfilter), which no registry serves. A
 * filter is applied to a bitmap's pixels on the CPU; the plain filter changes nothing.
 */
public class TexFilter {
	/** Applies the filter to ARGB pixels, row by row, in place. */
	public void apply(int[] pixels, int width, int height) {
	}
}
