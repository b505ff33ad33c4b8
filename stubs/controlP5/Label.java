/* Stand-in for controlP5's Label: a control's caption or value text. */
package controlP5;

public class Label {
	String text;
	int color = 0xFFFFFFFF, alignX;

	Label(String text) {
		this.text = text;
	}

	public Label setText(String text) {
		this.text = text;
		return this;
	}

	/** Processing's CENTER (3) centres the text on its control; otherwise it stands below it. */
	public Label align(int x, int y) {
		alignX = x;
		return this;
	}
}
