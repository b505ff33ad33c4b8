/* Stand-in for controlP5's Slider: press or drag sets the value along its width between its two ends (which may run downwards). */
package controlP5;

import processing.core.PApplet;

public class Slider extends Controller<Slider> {
	float start = 0, end = 100;

	Slider(ControlP5 cp5, String name) {
		super(cp5, name);
	}

	public Slider setRange(float start, float end) {
		this.start = start;
		this.end = end;
		return this;
	}

	void press(float mx, float my) {
		drag(mx, my);
	}

	void drag(float mx, float my) {
		setValue(PApplet.lerp(start, end, PApplet.constrain((mx - ax()) / w, 0, 1)));
	}

	void draw(PApplet p) {
		box(p, colorBackground);
		p.fill(hovered ? colorActive : colorForeground);
		p.rect(ax(), ay(), w * PApplet.constrain((value - start) / (end - start), 0, 1), h);
		p.fill(valueLabel.color);
		p.text(valueLabel.text, ax() + 4, ay() + 4);
		captionRight(p);
	}
}
