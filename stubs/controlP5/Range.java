/* Stand-in for controlP5's Range: two handles between the ends of its range; dragging moves the nearer one. */
package controlP5;

import processing.core.PApplet;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class Range extends Controller<Range> {
	float min = 0, max = 100, low = 0, high = 100;
	int handleSize = 10;
	boolean draggingHigh;

	Range(ControlP5 cp5, String name) {
		super(cp5, name);
	}

	public Range setHandleSize(int size) {
		handleSize = size;
		return this;
	}

	public Range setRange(float min, float max) {
		this.min = min;
		this.max = max;
		return this;
	}

	public Range setRangeValues(float low, float high) {
		this.low = low;
		this.high = high;
		broadcast();
		return this;
	}

	/** 0: the low value, 1: the high one. */
	public float getArrayValue(int i) {
		return i == 0 ? low : high;
	}

	float at(float mx) {
		return PApplet.constrain(PApplet.map(mx - ax() - handleSize / 2f, 0, w - handleSize, min, max), min, max);
	}

	float handleX(float v) {
		return ax() + PApplet.map(v, min, max, 0, w - handleSize);
	}

	void press(float mx, float my) {
		draggingHigh = Math.abs(at(mx) - high) < Math.abs(at(mx) - low) || at(mx) > high;
		drag(mx, my);
	}

	void drag(float mx, float my) {
		if (draggingHigh) setRangeValues(low, Math.max(low, at(mx)));
		else setRangeValues(Math.min(at(mx), high), high);
	}

	void save(JSONObject json) { json.setJSONArray(name, new JSONArray().append(low).append(high)); }

	void load(JSONObject json) {
		JSONArray values = json.getJSONArray(name);
		setRangeValues(values.getFloat(0), values.getFloat(1));
	}

	void draw(PApplet p) {
		box(p, colorBackground);
		p.fill(colorForeground);
		p.rect(handleX(low), ay(), handleX(high) - handleX(low) + handleSize, h);
		p.fill(hovered ? colorActive : colorForeground);
		p.rect(handleX(low), ay(), handleSize, h);
		p.rect(handleX(high), ay(), handleSize, h);
		p.fill(valueLabel.color);
		p.text(PApplet.round(low) + " - " + PApplet.round(high), ax() + handleSize + 4, ay() + 4);
		captionRight(p);
	}
}
