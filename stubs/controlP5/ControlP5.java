/* Stand-in for controlP5 (ControlP5): keeps the controls by name, draws the visible ones after the sketch's draw()
 * and hands them the sketch's mouse and key events. */
package controlP5;

import java.util.LinkedHashMap;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.JSONObject;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class ControlP5 {
	public static final int ACTION_BROADCAST = 100;
	public static final int ACTION_PRESS = 1, ACTION_ENTER = 6, ACTION_LEAVE = 7;

	final PApplet papplet;
	final Map<String, Controller<?>> controllers = new LinkedHashMap<String, Controller<?>>();
	final PFont font;
	boolean visible = true;
	Controller<?> active; // pressed: gets the drag and the release
	Textfield focus;      // gets the keys

	public ControlP5(PApplet applet) {
		papplet = applet;
		font = applet.createFont("SansSerif", 10);
		applet.registerMethod("draw", this);
		applet.registerMethod("mouseEvent", this);
		applet.registerMethod("keyEvent", this);
	}

	<C extends Controller<?>> C add(C c) {
		controllers.put(c.name, c);
		return c;
	}

	public Textlabel addTextlabel(String name) { return add(new Textlabel(this, name)); }
	public FrameRate addFrameRate() { return add(new FrameRate(this, "framerate")); }
	public Group addGroup(String name) { return add(new Group(this, name)); }
	public Accordion addAccordion(String name) { return add(new Accordion(this, name)); }
	public Toggle addToggle(String name) { return add(new Toggle(this, name)); }
	public Bang addBang(String name) { return add(new Bang(this, name)); }
	public Slider addSlider(String name) { return add(new Slider(this, name)); }
	public Numberbox addNumberbox(String name) { return add(new Numberbox(this, name)); }
	public Textfield addTextfield(String name) { return add(new Textfield(this, name)); }
	public ScrollableList addScrollableList(String name) { return add(new ScrollableList(this, name)); }
	public Range addRange(String name) { return add(new Range(this, name)); }

	public ColorWheel addColorWheel(String name, int x, int y, int width) {
		return add(new ColorWheel(this, name)).setPosition(x, y).setSize(width, width - 20);
	}

	public <C> C get(Class<C> type, String name) {
		return type.cast(controllers.get(name));
	}

	public Controller<?> get(String name) {
		return controllers.get(name);
	}

	public void show() { visible = true; }
	public void hide() { visible = false; }

	/** Writes every valued control's value as JSON (relative names land in the sketch folder). */
	public void saveProperties(String file) {
		JSONObject json = new JSONObject();
		for (Controller<?> c : controllers.values()) c.save(json);
		papplet.saveJSONObject(json, file);
	}

	/** Sets every control found in such a file, broadcasting its new value. */
	public void loadProperties(String file) {
		JSONObject json = papplet.loadJSONObject(file);
		for (Controller<?> c : controllers.values())
			if (json.hasKey(c.name)) c.load(json);
	}

	public void draw() {
		if (!visible) return;
		PApplet p = papplet;
		p.pushStyle();
		p.colorMode(PApplet.RGB, 255);
		p.textFont(font);
		p.textLeading(11);
		p.textAlign(PApplet.LEFT, PApplet.TOP);
		p.rectMode(PApplet.CORNER);
		p.noStroke();
		for (int pass = 0; pass < 2; pass++) // an open list over the others
			for (Controller<?> c : controllers.values())
				if (c.isVisible() && c.onTop() == (pass == 1)) c.draw(p);
		p.popStyle();
	}

	/** The topmost visible control under the mouse. */
	Controller<?> under(float mx, float my) {
		Controller<?> found = null;
		for (Controller<?> c : controllers.values())
			if (c.isVisible() && c.inside(mx, my) && (found == null || !found.onTop())) found = c;
		return found;
	}

	public void mouseEvent(MouseEvent e) {
		if (!visible) return;
		float mx = e.getX(), my = e.getY();
		switch (e.getAction()) {
		case MouseEvent.PRESS:
			focus = null;
			active = under(mx, my);
			if (active == null) return;
			active.press(mx, my);
			active.callback(ACTION_PRESS);
			break;
		case MouseEvent.DRAG:
			if (active != null) active.drag(mx, my);
			hover(mx, my);
			break;
		// No callback is sent on release here, while controlP5 also reports a release to the
		// control's callbacks (onRelease).
		case MouseEvent.RELEASE:
			if (active != null) active.release(mx, my);
			active = null;
			break;
		case MouseEvent.MOVE:
			hover(mx, my);
			break;
		case MouseEvent.WHEEL:
			Controller<?> c = under(mx, my);
			if (c != null) c.wheel(e.getCount());
			break;
		}
	}

	/** Tells each control the mouse entered or left it. */
	void hover(float mx, float my) {
		for (Controller<?> c : controllers.values()) {
			boolean in = c.isVisible() && c.inside(mx, my);
			if (in == c.hovered) continue;
			c.hovered = in;
			c.callback(in ? ACTION_ENTER : ACTION_LEAVE);
		}
	}

	public void keyEvent(KeyEvent e) {
		if (visible && focus != null && focus.isVisible() && e.getAction() == KeyEvent.PRESS) focus.type(e.getKey());
	}
}
