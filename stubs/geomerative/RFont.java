/* Stand-in for geomerative's RFont: a TrueType font (java.awt.Font) that turns text into outlines. */
package geomerative;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.io.IOException;
import java.io.InputStream;

public class RFont {
	final Font font;

	/**
	 * A .ttf/.otf file read through the sketch (its data folder or an absolute path), else the installed font of that name.
	 * A file that cannot be read throws NullPointerException. The text starts at x = 0 on the baseline y = 0.
	 */
	public RFont(String path, int size, int align) {
		String lower = path.toLowerCase();
		if (!lower.endsWith(".ttf") && !lower.endsWith(".otf")) {
			font = new Font(path, Font.PLAIN, size);
			return;
		}
		try (InputStream in = RG.applet.createInput(path)) {
			if (in == null) throw new NullPointerException("Cannot read " + path);
			font = Font.createFont(Font.TRUETYPE_FONT, in).deriveFont((float) size);
		} catch (IOException | FontFormatException e) {
			throw new NullPointerException("Cannot read " + path + ": " + e.getMessage());
		}
	}

	Shape outline(String text) {
		return font.createGlyphVector(new FontRenderContext(null, true, true), text).getOutline();
	}

	public RShape toShape(String text) {
		return new RShape(outline(text));
	}

	public RGroup toGroup(String text) {
		return new RGroup(outline(text));
	}

	public void draw(String text) {
		toShape(text).draw();
	}
}
