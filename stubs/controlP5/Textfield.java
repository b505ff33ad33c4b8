/* Stand-in for controlP5's Textfield: a click focuses it, typed keys edit the text, ENTER submits it. */
package controlP5;

import processing.core.PApplet;
import processing.data.JSONObject;

public class Textfield extends Controller<Textfield> {
	String text = "";
	boolean autoClear = true;

	Textfield(ControlP5 cp5, String name) {
		super(cp5, name);
	}

	/** Changes the text without broadcasting it. */
	public Textfield setText(String text) {
		this.text = text;
		return this;
	}

	public Textfield setAutoClear(boolean b) {
		autoClear = b;
		return this;
	}

	/** Broadcasts the text. */
	public Textfield submit() {
		broadcast();
		if (autoClear) text = "";
		return this;
	}

	String stringValue() { return text; }

	void press(float mx, float my) {
		cp5.focus = this;
	}

	/**
	 * Only appending, BACKSPACE at the end and ENTER are handled; controlP5's Textfield also moves
	 * a cursor with the arrow keys.
	 */
	void type(char k) {
		if (k == PApplet.ENTER || k == PApplet.RETURN) submit();
		else if (k == PApplet.BACKSPACE) text = text.substring(0, Math.max(0, text.length() - 1));
		else if (k != PApplet.CODED && !Character.isISOControl(k)) text += k;
	}

	void save(JSONObject json) { json.setString(name, text); }

	void load(JSONObject json) {
		setText(json.getString(name));
		submit();
	}

	void draw(PApplet p) {
		box(p, cp5.focus == this ? colorForeground : colorBackground);
		p.fill(valueLabel.color);
		p.text(text + (cp5.focus == this && p.frameCount / 20 % 2 == 0 ? "|" : ""), ax() + 4, ay() + 4);
		captionBelow(p);
	}
}
