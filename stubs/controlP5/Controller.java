/* Stand-in for controlP5's Controller: what every control has (place, value, plug, callbacks); T is the control's own type. */
package controlP5;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.data.JSONObject;

public class Controller<T> {
	final ControlP5 cp5;
	final String name;
	final Label caption, valueLabel = new Label("");
	float x, y, value;
	int w = 100, h = 20, decimals = 2;
	int colorBackground = 0xFF1E2A3A, colorForeground = 0xFF3C6E9A, colorActive = 0xFF64A0DC;
	Group parent;
	boolean visible = true, broadcast = true, hovered;
	Object target;
	String method;
	final List<CallbackListener> callbacks = new ArrayList<CallbackListener>();
	final List<ControlListener> listeners = new ArrayList<ControlListener>();

	Controller(ControlP5 cp5, String name) {
		this.cp5 = cp5;
		this.name = name;
		caption = new Label(name);
	}

	@SuppressWarnings("unchecked")
	T me() {
		return (T) this;
	}

	public T setPosition(float x, float y) { this.x = x; this.y = y; return me(); }
	public T setSize(int w, int h) { this.w = w; this.h = h; return me(); }
	public T moveTo(Group g) { parent = g; return me(); }
	public T setLabel(String s) { caption.setText(s); return me(); }
	public T setBroadcast(boolean b) { broadcast = b; return me(); }
	public T setColorForeground(int c) { colorForeground = c; return me(); }
	public T setColorBackground(int c) { colorBackground = c; return me(); }
	public T show() { visible = true; return me(); }
	public T hide() { visible = false; return me(); }
	public Label getCaptionLabel() { return caption; }
	public Label getValueLabel() { return valueLabel; }
	public float getValue() { return value; }
	/**
	 * The index is ignored and the single value is returned, unlike controlP5, where
	 * getArrayValue(i) reads element i of the control's array value.
	 */
	public float getArrayValue(int i) { return value; }

	public T setValue(float v) {
		value = v;
		valueLabel.setText(PApplet.nf(v, 0, decimals));
		broadcast();
		return me();
	}

	/** On each change of value, the method of that name is called on the target with the value in its parameter's type. */
	public T plugTo(Object target, String method) { this.target = target; this.method = method; return me(); }
	public T addCallback(CallbackListener l) { callbacks.add(l); return me(); }
	public T addListener(ControlListener l) { listeners.add(l); return me(); }
	public T onClick(CallbackListener l) { return on(ControlP5.ACTION_PRESS, l); }
	public T onLeave(CallbackListener l) { return on(ControlP5.ACTION_LEAVE, l); }

	T on(int action, CallbackListener l) {
		return addCallback(e -> { if (e.getAction() == action) l.controlEvent(e); });
	}

	void callback(int action) {
		if (!broadcast) return;
		for (CallbackListener l : callbacks) l.controlEvent(new CallbackEvent(this, action));
	}

	void broadcast() {
		if (!broadcast) return;
		// Nothing is plugged until plugTo is called, unlike controlP5, which by default also
		// forwards a change to a sketch method or field named after the control.
		if (target != null) plug();
		callback(ControlP5.ACTION_BROADCAST);
		// Only added listeners hear the change; controlP5 also calls the sketch's own controlEvent
		// method.
		for (ControlListener l : listeners) l.controlEvent(new ControlEvent(this));
	}

	/** A plugged method that does not exist is passed over. */
	void plug() {
		for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass())
			for (Method m : k.getDeclaredMethods()) {
				if (!m.getName().equals(method) || m.getParameterCount() > 1) continue;
				try {
					m.setAccessible(true);
					if (m.getParameterCount() == 0) m.invoke(target);
					else m.invoke(target, argument(m.getParameterTypes()[0]));
				} catch (ReflectiveOperationException e) {
					System.err.println("controlP5: " + method + " failed for " + name);
					(e.getCause() != null ? e.getCause() : e).printStackTrace();
				}
				return;
			}
	}

	Object argument(Class<?> type) {
		if (type == int.class) return (int) value;
		if (type == boolean.class) return value > 0;
		if (type == String.class) return stringValue();
		return value;
	}

	String stringValue() { return PApplet.str(value); }

	float ax() { return parent == null ? x : parent.ax() + x; }
	float ay() { return parent == null ? y : parent.ay() + Group.BAR + y; }

	boolean isVisible() {
		return visible && (parent == null || parent.open && parent.isVisible());
	}

	boolean inside(float mx, float my) {
		return mx >= ax() && mx < ax() + w && my >= ay() && my < ay() + h;
	}

	boolean onTop() { return false; }

	void press(float mx, float my) { }
	void drag(float mx, float my) { }
	void release(float mx, float my) { }
	void wheel(int count) { }
	void draw(PApplet p) { }

	void save(JSONObject json) { json.setFloat(name, value); }
	void load(JSONObject json) { setValue(json.getFloat(name)); }

	void box(PApplet p, int color) {
		p.fill(color);
		p.rect(ax(), ay(), w, h);
	}

	void captionBelow(PApplet p) {
		p.fill(caption.color);
		p.text(caption.text, ax(), ay() + h + 2);
	}

	void captionRight(PApplet p) {
		p.fill(caption.color);
		p.text(caption.text, ax() + w + 4, ay() + 4);
	}
}
