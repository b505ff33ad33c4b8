/* Stand-in for controlP5's frame-rate label: shows the sketch's frame rate, refreshed every interval frames. */
package controlP5;

import processing.core.PApplet;

public class FrameRate extends Textlabel {
	int interval = 10;

	FrameRate(ControlP5 cp5, String name) {
		super(cp5, name);
	}

	public FrameRate setInterval(int frames) {
		interval = frames;
		return this;
	}

	void draw(PApplet p) {
		if (p.frameCount % interval == 0 || valueLabel.text.isEmpty()) setText(PApplet.str(PApplet.round(p.frameRate)));
		super.draw(p);
	}
}
