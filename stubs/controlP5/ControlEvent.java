/* Stand-in for controlP5's ControlEvent: a control's new value. */
package controlP5;

public class ControlEvent {
	final Controller<?> controller;

	ControlEvent(Controller<?> controller) {
		this.controller = controller;
	}

	public Controller<?> getController() {
		return controller;
	}
}
