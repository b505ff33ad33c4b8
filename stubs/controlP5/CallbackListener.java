/* Stand-in for controlP5's CallbackListener. */
package controlP5;

public interface CallbackListener {
	void controlEvent(CallbackEvent event);
}
