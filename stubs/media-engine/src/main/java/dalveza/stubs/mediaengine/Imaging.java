package dalveza.stubs.mediaengine;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.NodeList;

/**
 * The image work of the media engine stand-in, with Java ImageIO: general information, derivatives
 * (thumbnails, previews, conversions) and tiles. Images are turned upright by their EXIF orientation,
 * and the dimensions told are those of the upright image.
 */
class Imaging {

	private static final String kStandardFormat = "javax_imageio_1.0";

	static boolean canRead(byte[] media) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(media))) {
			return ImageIO.getImageReaders(in).hasNext();
		}
	}

	private interface ReaderWork<T> {
		T run(ImageReader reader) throws IOException;
	}

	private static <T> T withReader(byte[] media, ReaderWork<T> work) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(media))) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				throw new IOException("no ImageIO reader for this media");
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				return work.run(reader);
			} finally {
				reader.dispose();
			}
		}
	}

	/**
	 * @return the GeneralInfo XML: width, height, hres, vres, bitDepth, numberOfBands, nimages, colorspace
	 */
	static String generalInfo(byte[] media) throws IOException {
		boolean turned = ImageMetadata.orientation(media) >= 5;
		return withReader(media, reader -> {
			ImageTypeSpecifier type = reader.getRawImageType(0);
			if (type == null) {
				type = reader.getImageTypes(0).next();
			}
			ColorModel cm = type.getColorModel();
			int bitDepth = cm instanceof IndexColorModel ? cm.getPixelSize() : cm.getComponentSize(0);
			String colorspace;
			switch (cm.getColorSpace().getType()) {
				case ColorSpace.TYPE_GRAY: colorspace = bitDepth == 1 ? "BlackWhite" : "Grayscale"; break;
				case ColorSpace.TYPE_CMYK: colorspace = "CMYK"; break;
				case ColorSpace.TYPE_YCbCr: colorspace = "YUV"; break;
				case ColorSpace.TYPE_Lab: colorspace = "LAB"; break;
				case ColorSpace.TYPE_RGB: colorspace = "RGB"; break;
				default: colorspace = "Multispectral";
			}
			double[] mmPerPixel = { 0, 0 };
			IIOMetadata metadata = reader.getImageMetadata(0);
			if (metadata != null && metadata.isStandardMetadataFormatSupported()) {
				IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree(kStandardFormat);
				String[] names = { "HorizontalPixelSize", "VerticalPixelSize" };
				for (int i = 0; i < 2; i++) {
					NodeList nodes = tree.getElementsByTagName(names[i]);
					if (nodes.getLength() > 0) {
						mmPerPixel[i] = Double.parseDouble(((IIOMetadataNode) nodes.item(0)).getAttribute("value"));
					}
				}
			}
			int w = reader.getWidth(0), h = reader.getHeight(0);
			return "<info>\n"
					+ "  <width>" + (turned ? h : w) + "</width>\n"
					+ "  <height>" + (turned ? w : h) + "</height>\n"
					+ "  <hres>" + (mmPerPixel[turned ? 1 : 0] > 0 ? 25.4 / mmPerPixel[turned ? 1 : 0] : 0) + "</hres>\n"
					+ "  <vres>" + (mmPerPixel[turned ? 0 : 1] > 0 ? 25.4 / mmPerPixel[turned ? 0 : 1] : 0) + "</vres>\n"
					+ "  <bitDepth>" + bitDepth + "</bitDepth>\n"
					+ "  <numberOfBands>" + cm.getNumComponents() + "</numberOfBands>\n"
					+ "  <nimages>" + reader.getNumImages(true) + "</nimages>\n"
					+ "  <colorspace>" + colorspace + "</colorspace>\n"
					+ "</info>\n";
		});
	}

	/**
	 * @return image number index of the media, upright
	 */
	static BufferedImage read(byte[] media, int index) throws IOException {
		BufferedImage image = withReader(media, reader -> reader.read(index));
		int orientation = ImageMetadata.orientation(media);
		if (orientation < 2 || orientation > 8) {
			return image;
		}
		int w = image.getWidth(), h = image.getHeight();
		boolean turned = orientation >= 5;
		AffineTransform t;
		switch (orientation) {
			case 2: t = new AffineTransform(-1, 0, 0, 1, w, 0); break;     // mirrored
			case 3: t = new AffineTransform(-1, 0, 0, -1, w, h); break;    // upside down
			case 4: t = new AffineTransform(1, 0, 0, -1, 0, h); break;     // upside down, mirrored
			case 5: t = new AffineTransform(0, 1, 1, 0, 0, 0); break;      // transposed
			case 6: t = new AffineTransform(0, 1, -1, 0, h, 0); break;     // to be turned clockwise
			case 7: t = new AffineTransform(0, -1, -1, 0, h, w); break;    // transversed
			default: t = new AffineTransform(0, -1, 1, 0, 0, w); break;   // to be turned anticlockwise
		}
		BufferedImage upright = new BufferedImage(turned ? h : w, turned ? w : h,
				image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = upright.createGraphics();
		g.drawImage(image, t, null);
		g.dispose();
		return upright;
	}

	/**
	 * @return the derivative the parameters ask for, or null if ImageIO writes no such format
	 */
	static byte[] derivative(byte[] media, Map<String, String> p) throws IOException {
		String format = formatName(p.get("DerivativeFormat"));
		if (format == null || !ImageIO.getImageWritersByFormatName(format).hasNext()) {
			return null;
		}
		BufferedImage image = read(media, 0);
		if (p.get("CropX") != null) {
			int x = Math.max(0, integer(p, "CropX", 0)), y = Math.max(0, integer(p, "CropY", 0));
			int w = Math.min(integer(p, "CropWidth", image.getWidth()), image.getWidth() - x);
			int h = Math.min(integer(p, "CropHeight", image.getHeight()), image.getHeight() - y);
			if (w <= 0 || h <= 0) {
				throw new IllegalArgumentException("crop rectangle outside the image");
			}
			image = image.getSubimage(x, y, w, h);
		}
		double resolution = number(p, "Resolution", 72);
		double unit = "inches".equalsIgnoreCase(p.get("DimensionUnits")) ? resolution : 1;
		int w = image.getWidth(), h = image.getHeight();
		int targetW = w, targetH = h;
		double scale = 1;
		// scaled to cover CropWidth x CropHeight and cut to it, unless those are the crop rectangle of CropX, CropY
		boolean cropToFit = Boolean.parseBoolean(p.get("CropToFit")) && p.get("CropX") == null && p.get("CropWidth") != null && p.get("CropHeight") != null;
		if ("percent".equals(p.get("ResizeType")) && p.get("ResizePercent") != null) {
			scale = number(p, "ResizePercent", 100) / 100;
		} else if (cropToFit) {
			targetW = (int) Math.round(number(p, "CropWidth", w) * unit);
			targetH = (int) Math.round(number(p, "CropHeight", h) * unit);
			scale = Math.max((double) targetW / w, (double) targetH / h);
		} else if (p.get("MaxDimensionX") != null || p.get("MaxDimensionY") != null) {
			scale = Math.min(number(p, "MaxDimensionX", Double.MAX_VALUE) * unit / w, number(p, "MaxDimensionY", Double.MAX_VALUE) * unit / h);
		}
		if (scale > 1 && !Boolean.parseBoolean(p.get("Upscale"))) {
			scale = 1;
		}
		int scaledW = Math.max(1, (int) Math.round(w * scale)), scaledH = Math.max(1, (int) Math.round(h * scale));
		if (!cropToFit) {
			targetW = scaledW;
			targetH = scaledH;
		}
		targetW = Math.min(Math.max(1, targetW), scaledW);
		targetH = Math.min(Math.max(1, targetH), scaledH);

		boolean gray = "Grayscale".equalsIgnoreCase(p.get("Colorspace"));
		boolean alpha = image.getColorModel().hasAlpha() && !gray && (format.equals("png") || format.equals("gif") || format.equals("tiff"))
				&& !"false".equals(p.get("RetainTransparency")) && !Boolean.parseBoolean(p.get("ShouldRemoveAlpha"));
		BufferedImage result = scaled(image, targetW, targetH, (targetW - scaledW) / 2, (targetH - scaledH) / 2, scaledW, scaledH,
				gray ? BufferedImage.TYPE_BYTE_GRAY : alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		if (p.get("Watermark") != null && !p.get("Watermark").isEmpty()) {
			watermark(result, p, resolution);
		}
		return encode(result, format, p, resolution);
	}

	/**
	 * @return the tile the query asks for: the bounds (x,y,w,h in pixels of the upright image) of
	 *         image number scene, fitted into width x height
	 */
	static byte[] tile(byte[] media, Map<String, String> query, String format) throws IOException {
		BufferedImage image = read(media, integer(query, "scene", 0));
		int x = 0, y = 0, w = image.getWidth(), h = image.getHeight();
		if (query.get("bounds") != null) {
			String[] b = query.get("bounds").split(",");
			if (b.length != 4) {
				throw new IllegalArgumentException("bounds must be x,y,width,height");
			}
			x = Math.max(0, (int) Double.parseDouble(b[0].trim()));
			y = Math.max(0, (int) Double.parseDouble(b[1].trim()));
			w = Math.min((int) Math.ceil(Double.parseDouble(b[2].trim())), image.getWidth() - x);
			h = Math.min((int) Math.ceil(Double.parseDouble(b[3].trim())), image.getHeight() - y);
			if (w <= 0 || h <= 0) {
				throw new IllegalArgumentException("bounds outside the image");
			}
		}
		double scale = Math.min(number(query, "width", w) / w, number(query, "height", h) / h);
		int tw = Math.max(1, (int) Math.round(w * scale)), th = Math.max(1, (int) Math.round(h * scale));
		BufferedImage tile = scaled(image.getSubimage(x, y, w, h), tw, th, 0, 0, tw, th,
				format.equals("png") && image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		return encode(tile, format, Map.of(), 0);
	}

	// draws the image at (x, y) in the size w x h onto a new image of the size and type given,
	// halving it first while it is more than twice as large, so that downscaling stays smooth
	private static BufferedImage scaled(BufferedImage image, int width, int height, int x, int y, int w, int h, int type) {
		BufferedImage current = image;
		while (current.getWidth() / 2 >= w && current.getHeight() / 2 >= h) {
			current = draw(current, current.getWidth() / 2, current.getHeight() / 2, 0, 0, current.getWidth() / 2, current.getHeight() / 2,
					image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		}
		return draw(current, width, height, x, y, w, h, type);
	}

	private static BufferedImage draw(BufferedImage image, int width, int height, int x, int y, int w, int h, int type) {
		BufferedImage result = new BufferedImage(width, height, type);
		Graphics2D g = result.createGraphics();
		if (type != BufferedImage.TYPE_INT_ARGB) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(image, x, y, w, h, null);
		g.dispose();
		return result;
	}

	// a text (lines) or an image (its path), at a position or tiled, with a transparency in percent
	private static void watermark(BufferedImage image, Map<String, String> p, double resolution) throws IOException {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setComposite(AlphaComposite.SrcOver.derive((float) Math.max(0, Math.min(1, 1 - number(p, "WatermarkTransparency", 70) / 100))));
		BufferedImage mark = null;
		String[] lines = p.get("Watermark").split("\n");
		int markW, markH;
		FontMetrics metrics = null;
		if ("image".equalsIgnoreCase(p.get("WatermarkType"))) {
			mark = ImageIO.read(new File(p.get("Watermark")));
			if (mark == null) {
				throw new IOException("the watermark is not an image ImageIO reads: " + p.get("Watermark"));
			}
			double fit = Math.min(1, Math.min((double) image.getWidth() / mark.getWidth(), (double) image.getHeight() / mark.getHeight()));
			markW = Math.max(1, (int) (mark.getWidth() * fit));
			markH = Math.max(1, (int) (mark.getHeight() * fit));
		} else {
			String style = String.valueOf(p.get("WatermarkFontStyle")).toLowerCase();
			int fontStyle = (style.contains("bold") ? Font.BOLD : 0) | (style.contains("italic") ? Font.ITALIC : 0);
			float size = (float) (number(p, "WatermarkFontSize", Math.max(12, image.getHeight() / 20.0 * 72 / resolution)) * resolution / 72);
			g.setFont(new Font(p.getOrDefault("WatermarkFont", Font.SANS_SERIF), fontStyle, 1).deriveFont(size));
			g.setColor(new Color(Integer.decode(p.getOrDefault("WatermarkColor", "0"))));
			metrics = g.getFontMetrics();
			markW = 1;
			for (String line : lines) {
				markW = Math.max(markW, metrics.stringWidth(line));
			}
			markH = Math.max(1, metrics.getHeight() * lines.length);
		}
		int[][] places;
		if (Boolean.parseBoolean(p.get("WatermarkIsTiled"))) {
			int spacing = integer(p, "WatermarkTileSpacing", markH);
			int columns = image.getWidth() / (markW + spacing) + 1, rows = image.getHeight() / (markH + spacing) + 1;
			places = new int[columns * rows][];
			for (int i = 0; i < places.length; i++) {
				places[i] = new int[] { (i % columns) * (markW + spacing), (i / columns) * (markH + spacing) };
			}
		} else {
			String position = p.getOrDefault("WatermarkPosition", "center");
			int margin = Math.min(image.getWidth(), image.getHeight()) / 50;
			int x = position.endsWith("Left") || position.equals("left") ? margin
					: position.endsWith("Right") || position.equals("right") ? image.getWidth() - markW - margin : (image.getWidth() - markW) / 2;
			int y = position.startsWith("top") ? margin
					: position.startsWith("bottom") ? image.getHeight() - markH - margin : (image.getHeight() - markH) / 2;
			places = new int[][] { { x, y } };
		}
		for (int[] place : places) {
			if (mark != null) {
				g.drawImage(mark, place[0], place[1], markW, markH, null);
			} else {
				for (int i = 0; i < lines.length; i++) {
					g.drawString(lines[i], place[0], place[1] + i * metrics.getHeight() + metrics.getAscent());
				}
			}
		}
		g.dispose();
	}

	private static byte[] encode(BufferedImage image, String format, Map<String, String> p, double resolution) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
		try {
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (format.equals("jpeg") && p.get("JpegQuality") != null) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality((float) Math.max(0, Math.min(1, number(p, "JpegQuality", 75) / 100)));
			}
			String compression = tiffCompression(p.get("CompressionType"));
			if (format.equals("tiff") && compression != null) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionType(compression);
			}
			IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
			if (resolution > 0 && metadata != null && !metadata.isReadOnly() && metadata.isStandardMetadataFormatSupported()) {
				IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
				for (String name : new String[] { "HorizontalPixelSize", "VerticalPixelSize" }) {
					IIOMetadataNode size = new IIOMetadataNode(name);
					size.setAttribute("value", String.valueOf(25.4 / resolution));
					dimension.appendChild(size);
				}
				IIOMetadataNode root = new IIOMetadataNode(kStandardFormat);
				root.appendChild(dimension);
				metadata.mergeTree(kStandardFormat, root);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
				writer.setOutput(out);
				IIOMetadata streamMetadata = null;
				if (format.equals("tiff") && p.get("BigEndianTiff") != null) {
					// the TIFF writer takes its byte order from its stream metadata
					streamMetadata = writer.getDefaultStreamMetadata(param);
					IIOMetadataNode order = new IIOMetadataNode("ByteOrder");
					order.setAttribute("value", Boolean.parseBoolean(p.get("BigEndianTiff")) ? "BIG_ENDIAN" : "LITTLE_ENDIAN");
					IIOMetadataNode root = new IIOMetadataNode(streamMetadata.getNativeMetadataFormatName());
					root.appendChild(order);
					streamMetadata.mergeTree(streamMetadata.getNativeMetadataFormatName(), root);
				}
				writer.write(streamMetadata, new IIOImage(image, null, metadata), param);
			}
			return bytes.toByteArray();
		} finally {
			writer.dispose();
		}
	}

	// the ImageIO format name of a DerivativeFormat (a name or an extension), or null
	private static String formatName(String format) {
		switch (format == null ? "JPEG" : format.toUpperCase()) {
			case "JPEG": case "JPG": case "JPE": return "jpeg";
			case "PNG": return "png";
			case "GIF": return "gif";
			case "BMP": return "bmp";
			case "TIFF": case "TIF": return "tiff";
			default: return null;
		}
	}

	// the ImageIO TIFF compression type of a CompressionType setting (None, Zip, JPEG, LZW)
	private static String tiffCompression(String type) {
		if (type == null || type.equalsIgnoreCase("None")) {
			return null;
		}
		return type.equalsIgnoreCase("Zip") ? "Deflate" : type.toUpperCase();
	}

	private static double number(Map<String, String> p, String name, double otherwise) {
		String v = p.get(name);
		return v == null || v.trim().isEmpty() ? otherwise : Double.parseDouble(v.trim());
	}

	private static int integer(Map<String, String> p, String name, int otherwise) {
		return (int) Math.round(number(p, name, otherwise));
	}
}
