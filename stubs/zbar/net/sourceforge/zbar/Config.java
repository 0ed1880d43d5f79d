/*
 * Stand-in for the ZBar barcode library's Java API (a native library that only ships for
 * Android devices): just the members that BarcodeQuestion calls. The decoding is handed on to
 * ZXing; see ImageScanner.
 */
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 256;
	public static final int Y_DENSITY = 257;
}
