/* Stand-in for controlP5's ControlListener: told of each new value. */
package controlP5;

public interface ControlListener {
	void controlEvent(ControlEvent event);
}
