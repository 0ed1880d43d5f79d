/*
 * Stand-in for the ZBar barcode library's ImageScanner: scanImage decodes a grey frame with
 * ZXing (one- and two-dimensional codes) and returns how many symbols it found; getResults
 * returns them. The density settings are accepted; ZXing reads every line it needs.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {
	private final MultiFormatReader reader = new MultiFormatReader();
	private List<Symbol> results = new ArrayList<Symbol>();

	public ImageScanner() {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader.setHints(hints);
	}

	/**
	 * Settings are ignored here, unlike ZBar, which applies them.
	 */
	public int setConfig(int symbology, int config, int value) {
		return 0;
	}

	public int scanImage(Image image) {
		results = new ArrayList<Symbol>();
		byte[] data = image.getData();
		int w = image.getWidth();
		int h = image.getHeight();
		if (data == null || data.length < w * h)
			return 0;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false);
			// Only one symbol per frame is found here, whereas ZBar reports every symbol.
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			results.add(new Symbol(result.getText()));
		} catch (Exception notFound) {
			// no barcode in this frame
		} finally {
			reader.reset();
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return new SymbolSet(results);
	}
}
