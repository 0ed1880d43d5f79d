/*
 * Stand-in for the ZBar barcode library's Image: a frame of the given size and format, whose
 * data for "Y800" (or "GREY") is one luminance byte per pixel, as the first plane of an NV21
 * camera preview frame is.
 */
package net.sourceforge.zbar;

public class Image {
	private final int width;
	private final int height;
	private byte[] data;

	/**
	 * The format argument is ignored here, unlike ZBar, which sets it.
	 */
	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	byte[] getData() {
		return data;
	}
}
