/* Stand-in for controlP5's Label: a control's caption or value text. */
package controlP5;

public class Label {
	String text;
	int color = 0xFFFFFFFF, alignX, alignY;

	Label(String text) {
		this.text = text;
	}

	public Label setText(String text) {
		this.text = text;
		return this;
	}

	/** Processing's CENTER (3) for both centres the text on its control. */
	public Label align(int x, int y) {
		alignX = x;
		alignY = y;
		return this;
	}
}
