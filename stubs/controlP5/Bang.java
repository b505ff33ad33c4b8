/* Stand-in for controlP5's Bang: a click fires it, on press or (trigger event 2) on release. */
package controlP5;

import processing.core.PApplet;
import processing.data.JSONObject;

public class Bang extends Controller<Bang> {
	int triggerEvent;
	boolean pressed;

	Bang(ControlP5 cp5, String name) {
		super(cp5, name);
	}

	public Bang setTriggerEvent(int event) {
		triggerEvent = event;
		return this;
	}

	void press(float mx, float my) {
		pressed = true;
		if (triggerEvent != 2) broadcast();
	}

	void release(float mx, float my) {
		pressed = false;
		if (triggerEvent == 2 && inside(mx, my)) broadcast();
	}

	void save(JSONObject json) { }

	void draw(PApplet p) {
		box(p, pressed ? colorActive : hovered ? colorForeground : colorBackground);
		if (caption.alignX != PApplet.CENTER) {
			captionBelow(p);
			return;
		}
		p.fill(caption.color);
		p.textAlign(PApplet.CENTER, PApplet.CENTER);
		p.text(caption.text, ax() + w / 2f, ay() + h / 2f);
		p.textAlign(PApplet.LEFT, PApplet.TOP);
	}
}
