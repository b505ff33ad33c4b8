/* Stand-in for controlP5's Toggle: a click flips it between 0 and 1. */
package controlP5;

import processing.core.PApplet;

public class Toggle extends Controller<Toggle> {
	Toggle(ControlP5 cp5, String name) {
		super(cp5, name);
	}

	public Toggle setValue(boolean on) {
		return setValue(on ? 1 : 0);
	}

	void press(float mx, float my) {
		setValue(value <= 0);
	}

	void draw(PApplet p) {
		box(p, value > 0 ? colorActive : hovered ? colorForeground : colorBackground);
		captionBelow(p);
	}
}
