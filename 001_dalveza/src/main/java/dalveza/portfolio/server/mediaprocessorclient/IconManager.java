package dalveza.portfolio.server.mediaprocessorclient;

import dalveza.portfolio.util.PortfolioPath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The icons that stand in for the thumbnail and preview of a file the media engine could not
 * render: a page with a folded corner and the file's extension on it, as a JPEG image. Each
 * extension's icon is drawn once.
 */
public class IconManager {

    private static final int kIconSize = 256;

    private static final Map<String, byte[]> icons = new ConcurrentHashMap<String, byte[]>();

    /**
     * @param path the file's path (null for media without a file)
     * @return the JPEG icon for the file's type
     */
    public static byte[] getIconForFile(String path) throws IOException {
        String extension = new PortfolioPath(path).getExtension().toUpperCase();
        byte[] icon = icons.get(extension);
        if (icon == null) {
            icon = drawIcon(extension);
            icons.put(extension, icon);
        }
        return icon;
    }

    private static byte[] drawIcon(String label) throws IOException {
        BufferedImage image = new BufferedImage(kIconSize, kIconSize, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, kIconSize, kIconSize);

            // the page, its upper right corner folded
            int left = 48, top = 16, right = 208, bottom = 240, fold = 48;
            Polygon page = new Polygon(new int[] {left, right - fold, right, right, left}, new int[] {top, top, top + fold, bottom, bottom}, 5);
            g.setColor(new Color(0xF2F2F2));
            g.fillPolygon(page);
            g.setColor(new Color(0x808080));
            g.setStroke(new BasicStroke(4));
            g.drawPolygon(page);
            g.drawPolyline(new int[] {right - fold, right - fold, right}, new int[] {top, top + fold, top + fold}, 3);

            if (!label.isEmpty()) {
                int fontSize = 48;
                Font font = new Font(Font.SANS_SERIF, Font.BOLD, fontSize);
                FontMetrics metrics = g.getFontMetrics(font);
                while (metrics.stringWidth(label) > right - left - 16 && fontSize > 12) {
                    fontSize -= 4;
                    font = new Font(Font.SANS_SERIF, Font.BOLD, fontSize);
                    metrics = g.getFontMetrics(font);
                }
                g.setFont(font);
                g.setColor(new Color(0x404040));
                g.drawString(label, (left + right - metrics.stringWidth(label)) / 2, (top + bottom + metrics.getAscent()) / 2);
            }
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        return out.toByteArray();
    }
}
