/* Stand-in for controlP5's Numberbox: dragging changes the value by the multiplier per pixel, the wheel by the scroll sensitivity. */
package controlP5;

import processing.core.PApplet;

public class Numberbox extends Controller<Numberbox> {
	float multiplier = 1, scrollSensitivity = 1, lastX, lastY;
	int direction;

	Numberbox(ControlP5 cp5, String name) {
		super(cp5, name);
	}

	public Numberbox setMultiplier(float m) {
		multiplier = m;
		return this;
	}

	public Numberbox setScrollSensitivity(float s) {
		scrollSensitivity = s;
		return this;
	}

	/** 1: drag up and down; otherwise left and right. */
	public Numberbox setDirection(int d) {
		direction = d;
		return this;
	}

	public Numberbox setDecimalPrecision(int digits) {
		decimals = digits;
		return this;
	}

	void press(float mx, float my) {
		lastX = mx;
		lastY = my;
	}

	void drag(float mx, float my) {
		float pixels = direction == 1 ? lastY - my : mx - lastX;
		lastX = mx;
		lastY = my;
		if (pixels != 0) setValue(value + pixels * multiplier);
	}

	void wheel(int count) {
		setValue(value - count * scrollSensitivity);
	}

	void draw(PApplet p) {
		box(p, hovered ? colorForeground : colorBackground);
		p.fill(valueLabel.color);
		p.text(valueLabel.text, ax() + 4, ay() + 4);
		captionBelow(p);
	}
}
