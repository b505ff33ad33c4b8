/* Stand-in for controlP5's Textlabel: multi-line text that takes no mouse. */
package controlP5;

import processing.core.PApplet;
import processing.data.JSONObject;

public class Textlabel extends Controller<Textlabel> {
	Textlabel(ControlP5 cp5, String name) {
		super(cp5, name);
	}

	public Textlabel setText(String text) {
		valueLabel.setText(text);
		return this;
	}

	public Textlabel setColorValue(int color) {
		valueLabel.color = color;
		return this;
	}

	boolean inside(float mx, float my) { return false; }
	void save(JSONObject json) { }

	void draw(PApplet p) {
		p.fill(valueLabel.color);
		p.text(valueLabel.text, ax(), ay());
	}
}
