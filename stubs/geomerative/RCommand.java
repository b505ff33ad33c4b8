/* Stand-in for geomerative's RCommand: how outlines are cut into points (only uniform length is offered). */
package geomerative;

public class RCommand {
	public static final int UNIFORMLENGTH = 2;

	static float segmentLength = 4;
	static int segmentator = UNIFORMLENGTH;

	public static void setSegmentLength(float length) {
		segmentLength = length;
	}

	public static void setSegmentator(int segmentator) {
		RCommand.segmentator = segmentator;
	}
}
