/* Stand-in for controlP5's ScrollableList: a click on the bar opens it, a click on an item sets the value to its index. */
package controlP5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import processing.core.PApplet;

public class ScrollableList extends Controller<ScrollableList> {
	final List<String> items = new ArrayList<String>();
	int barHeight = 10, itemHeight = 10, type, scroll;
	boolean open = true;

	ScrollableList(ControlP5 cp5, String name) {
		super(cp5, name);
	}

	public ScrollableList setBarHeight(int height) {
		barHeight = height;
		return this;
	}

	public ScrollableList setItemHeight(int height) {
		itemHeight = height;
		return this;
	}

	public ScrollableList addItems(String[] names) {
		items.addAll(Arrays.asList(names));
		return this;
	}

	/** 1: closes when an item is picked. */
	public ScrollableList setType(int type) {
		this.type = type;
		return this;
	}

	public ScrollableList setOpen(boolean open) {
		this.open = open;
		return this;
	}

	int rows() { return (h - barHeight) / itemHeight; }

	boolean onTop() { return open; }

	boolean inside(float mx, float my) {
		return mx >= ax() && mx < ax() + w && my >= ay() && my < ay() + (open ? h : barHeight);
	}

	void press(float mx, float my) {
		int row = (int) Math.floor((my - ay() - barHeight) / itemHeight);
		if (row < 0) {
			open = !open;
		} else if (scroll + row < items.size()) {
			setValue(scroll + row);
			if (type == 1) open = false;
		}
	}

	/** The wheel scrolls the items. */
	void wheel(int count) {
		scroll = PApplet.constrain(scroll + count, 0, Math.max(0, items.size() - rows()));
	}

	void draw(PApplet p) {
		p.fill(hovered ? colorForeground : colorBackground);
		p.rect(ax(), ay(), w, barHeight);
		p.fill(caption.color);
		int picked = (int) value;
		p.text(picked >= 0 && picked < items.size() ? items.get(picked) : caption.text, ax() + 4, ay() + (barHeight - 10) / 2f);
		if (!open) return;
		for (int row = 0; row < rows() && scroll + row < items.size(); row++) {
			float top = ay() + barHeight + row * itemHeight;
			p.fill(scroll + row == picked ? colorActive : colorBackground);
			p.rect(ax(), top, w, itemHeight - 1);
			p.fill(caption.color);
			p.text(items.get(scroll + row), ax() + 4, top + (itemHeight - 10) / 2f);
		}
	}
}
