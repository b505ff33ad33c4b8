/* Stand-in for controlP5's ColorWheel: a disc picks hue (angle) and saturation (distance from the centre), a strip beside it lightness. */
package controlP5;

import java.awt.Color;

import processing.core.PApplet;
import processing.core.PImage;
import processing.data.JSONObject;

public class ColorWheel extends Controller<ColorWheel> {
	static final int STRIP = 15;
	float hue, saturation, lightness; // 0..1
	PImage disc;

	ColorWheel(ControlP5 cp5, String name) {
		super(cp5, name);
	}

	static int hsl(float h, float s, float l) {
		float v = l + s * Math.min(l, 1 - l);
		return Color.HSBtoRGB(h, v == 0 ? 0 : 2 * (1 - l / v), v);
	}

	public int getRGB() {
		return hsl(hue, saturation, lightness);
	}

	/** Hue 0..360, saturation and lightness 0..100. */
	public ColorWheel setHSL(float h, float s, float l) {
		hue = h / 360;
		saturation = s / 100;
		lightness = l / 100;
		broadcast();
		return this;
	}

	public ColorWheel setRGB(int rgb) {
		float[] hsv = Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);
		float l = hsv[2] * (1 - hsv[1] / 2);
		return setHSL(hsv[0] * 360, l == 0 || l == 1 ? 0 : 100 * (hsv[2] - l) / Math.min(l, 1 - l), 100 * l);
	}

	void press(float mx, float my) {
		drag(mx, my);
	}

	void drag(float mx, float my) {
		float r = h / 2f, dx = mx - ax() - r, dy = my - ay() - r;
		if (mx > ax() + h) {
			lightness = PApplet.constrain(1 - (my - ay()) / h, 0, 1);
		} else {
			hue = (PApplet.atan2(dy, dx) / PApplet.TWO_PI + 1) % 1;
			saturation = Math.min(1, PApplet.mag(dx, dy) / r);
		}
		broadcast();
	}

	void save(JSONObject json) { json.setInt(name, getRGB()); }
	void load(JSONObject json) { setRGB(json.getInt(name)); }

	void draw(PApplet p) {
		float r = h / 2f, left = ax(), top = ay();
		if (disc == null) {
			disc = p.createImage(h, h, PApplet.ARGB);
			for (int i = 0; i < h * h; i++) {
				float dx = i % h - r, dy = i / h - r;
				if (PApplet.mag(dx, dy) <= r) disc.pixels[i] = hsl((PApplet.atan2(dy, dx) / PApplet.TWO_PI + 1) % 1, PApplet.mag(dx, dy) / r, 0.5f);
			}
			disc.updatePixels();
		}
		p.image(disc, left, top);
		for (int i = 0; i < h; i++) {
			p.stroke(hsl(hue, saturation, 1 - i / (float) h));
			p.line(left + w - STRIP, top + i, left + w, top + i);
		}
		p.stroke(0xFFFFFFFF);
		p.noFill();
		p.ellipse(left + r + PApplet.cos(hue * PApplet.TWO_PI) * saturation * r, top + r + PApplet.sin(hue * PApplet.TWO_PI) * saturation * r, 6, 6);
		p.line(left + w - STRIP - 3, top + (1 - lightness) * h, left + w, top + (1 - lightness) * h);
		p.noStroke();
		p.fill(getRGB());
		p.rect(left, top + h + 2, 12, 12);
		p.fill(caption.color);
		p.text(caption.text, left + 16, top + h + 2);
	}
}
