/* Stand-in for geomerative's RPoint: a point on an outline. */
package geomerative;

public class RPoint {
	public float x, y;

	RPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
