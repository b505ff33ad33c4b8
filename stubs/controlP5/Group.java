/* Stand-in for controlP5's Group: a bar with its name; its controls are placed in the area below it and shown while it is open. */
package controlP5;

import processing.core.PApplet;
import processing.data.JSONObject;

public class Group extends Controller<Group> {
	static final int BAR = 16;
	int backgroundHeight = 100, backgroundColor = 0x80000000;
	boolean open = true;
	Accordion accordion;

	Group(ControlP5 cp5, String name) {
		super(cp5, name);
		h = BAR;
	}

	public Group setBackgroundColor(int color) {
		backgroundColor = color;
		return this;
	}

	public Group setBackgroundHeight(int height) {
		backgroundHeight = height;
		return this;
	}

	float ax() { return accordion == null ? super.ax() : accordion.ax(); }
	float ay() { return accordion == null ? super.ay() : accordion.itemY(this); }

	void press(float mx, float my) {
		open = !open;
		if (open && accordion != null) accordion.opened(this);
	}

	void save(JSONObject json) { }

	void draw(PApplet p) {
		box(p, hovered ? colorForeground : colorBackground);
		p.fill(caption.color);
		p.text(caption.text, ax() + 4, ay() + 1);
		if (!open) return;
		p.fill(backgroundColor);
		p.rect(ax(), ay() + BAR, w, backgroundHeight);
	}
}
