/* Stand-in for controlP5's CallbackEvent: ControlP5.ACTION_BROADCAST on a new value, 6 when the mouse enters, 7 when it leaves. */
package controlP5;

public class CallbackEvent {
	final Controller<?> controller;
	final int action;

	CallbackEvent(Controller<?> controller, int action) {
		this.controller = controller;
		this.action = action;
	}

	public int getAction() {
		return action;
	}

	public Controller<?> getController() {
		return controller;
	}
}
