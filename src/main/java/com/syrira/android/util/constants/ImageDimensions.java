/*
 * Fixed image sizes, each tagged with a ratio constant and a size constant. IMAGE_DIMENSIONS
 * groups them by ratio, and getKey names each one by its pixel width and height.
 */
package com.syrira.android.util.constants;

public enum ImageDimensions {
	DIMEN_16x9_SMALL(ImageDimensions.IMAGE_RATIO_16x9, ImageDimensions.IMAGE_SIZE_SMALL, 540, 304),
	DIMEN_16x9_LARGE(ImageDimensions.IMAGE_RATIO_16x9, ImageDimensions.IMAGE_SIZE_LARGE, 1080, 608),
	DIMEN_14x5_SMALL(ImageDimensions.IMAGE_RATIO_14x5, ImageDimensions.IMAGE_SIZE_SMALL, 540, 193),
	DIMEN_14x5_LARGE(ImageDimensions.IMAGE_RATIO_14x5, ImageDimensions.IMAGE_SIZE_LARGE, 1080, 386),
	DIMEN_1x1_SMALL(ImageDimensions.IMAGE_RATIO_1x1, ImageDimensions.IMAGE_SIZE_SMALL, 540, 540),
	DIMEN_1x1_LARGE(ImageDimensions.IMAGE_RATIO_1x1, ImageDimensions.IMAGE_SIZE_LARGE, 270, 270);
	
	public static final int IMAGE_RATIO_16x9 = 0;
	public static final int IMAGE_RATIO_14x5 = 1;
	public static final int IMAGE_RATIO_1x1 = 2;
	
	public static final int IMAGE_SIZE_SMALL = 1;
	public static final int IMAGE_SIZE_LARGE = 2;
	
	/**
	 * Rows follow the ratio constants 0 to 2. Column 0 holds the small entry and column 1 the
	 * large one, one below the size constants.
	 */
	public static final ImageDimensions[][] IMAGE_DIMENSIONS = {
		{DIMEN_16x9_SMALL, DIMEN_16x9_LARGE},
		{DIMEN_14x5_SMALL, DIMEN_14x5_LARGE},
		{DIMEN_1x1_SMALL, DIMEN_1x1_LARGE}
	};
	
	private ImageDimensions(int ratio, int size, int width, int height) {
		this.ratio = ratio;
		this.size = size;
		this.width = width;
		this.height = height;
	}
	
	public final int ratio, size, width, height;
	
	/**
	 * Joins "i", width, "x" and height, giving for example "i540x304" for DIMEN_16x9_SMALL.
	 */
	public String getKey() {
		return "i" + width + "x" + height;
	}
}
