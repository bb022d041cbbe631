package com.texfilter;

import java.util.List;

/** Part of the com.texfilter replacement: applies its filters one after another, in list order. */
public class TexFilterGroup extends TexFilter {
	private final List<TexFilter> filters;

	public TexFilterGroup(List<TexFilter> filters) {
		this.filters = filters;
	}

	@Override
	public void apply(int[] pixels, int width, int height) {
		for (TexFilter filter : filters)
			filter.apply(pixels, width, height);
	}
}
