/* Stand-in for controlP5's Accordion: groups stacked from its position at its width. */
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.data.JSONObject;

public class Accordion extends Controller<Accordion> {
	final List<Group> items = new ArrayList<Group>();
	int collapseMode;

	Accordion(ControlP5 cp5, String name) {
		super(cp5, name);
	}

	public Accordion setWidth(int width) {
		w = width;
		for (Group g : items) g.w = width;
		return this;
	}

	/** The group is closed until opened. */
	public Accordion addItem(Group g) {
		items.add(g);
		g.accordion = this;
		g.w = w;
		g.open = false;
		return this;
	}

	/** 1 lets several groups be open; otherwise opening one closes the others. */
	public Accordion setCollapseMode(int mode) {
		collapseMode = mode;
		return this;
	}

	public Accordion open(int... indices) {
		for (int i : indices) items.get(i).open = true;
		return this;
	}

	void opened(Group g) {
		if (collapseMode != 1) for (Group i : items) i.open = i == g;
	}

	float itemY(Group g) {
		float top = ay();
		for (Group i : items) {
			if (i == g) break;
			top += Group.BAR + (i.open ? i.backgroundHeight : 0) + 1;
		}
		return top;
	}

	boolean inside(float mx, float my) { return false; }
	void save(JSONObject json) { }
}
