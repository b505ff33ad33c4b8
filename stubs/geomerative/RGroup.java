/* Stand-in for geomerative's RGroup: the outline of a whole text. */
package geomerative;

import java.awt.Shape;

public class RGroup extends RShape {
	RGroup(Shape outline) {
		super(outline);
	}
}
