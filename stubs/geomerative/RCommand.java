/* Stand-in for geomerative's RCommand: how outlines are cut into points (only uniform length is offered). */
package geomerative;

public class RCommand {
	public static final int UNIFORMLENGTH = 2;

	static float segmentLength = 4;

	public static void setSegmentLength(float length) {
		segmentLength = length;
	}

	/** Points are always spaced by the segment length (UNIFORMLENGTH). */
	public static void setSegmentator(int segmentator) {
	}
}
