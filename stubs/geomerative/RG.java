/* Stand-in for geomerative's RG: keeps the sketch for the other geomerative stand-ins. */
package geomerative;

import processing.core.PApplet;

public class RG {
	static PApplet applet;

	public static void init(PApplet applet) {
		RG.applet = applet;
	}
}
