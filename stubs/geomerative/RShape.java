/* Stand-in for geomerative's RShape: a text outline held as a java.awt.Shape. */
package geomerative;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.util.ArrayList;

import processing.core.PApplet;

public class RShape {
	final Shape outline;

	RShape(Shape outline) {
		this.outline = outline;
	}

	/** Points along the outline every RCommand segment length; null when there is no outline. */
	public RPoint[] getPoints() {
		ArrayList<RPoint> points = new ArrayList<RPoint>();
		float[] c = new float[6];
		float startX = 0, startY = 0, px = 0, py = 0, at = 0;
		// Points lie on a polyline flattened to within 0.1, not on the exact curves.
		for (PathIterator it = outline.getPathIterator(null, 0.1); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				startX = px = c[0];
				startY = py = c[1];
				at = 0;
				continue;
			}
			float x = type == PathIterator.SEG_CLOSE ? startX : c[0], y = type == PathIterator.SEG_CLOSE ? startY : c[1];
			float len = PApplet.dist(px, py, x, y);
			if (len == 0) continue;
			for (; at < len; at += RCommand.segmentLength)
				points.add(new RPoint(px + (x - px) * at / len, py + (y - py) * at / len));
			at -= len;
			px = x;
			py = y;
		}
		return points.isEmpty() ? null : points.toArray(new RPoint[0]);
	}

	/** Draws the outline with the sketch, each further glyph contour as a contour of one shape. */
	public void draw() {
		PApplet p = RG.applet;
		float[] c = new float[6];
		int contours = 0;
		p.beginShape();
		for (PathIterator it = outline.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO && contours++ > 0) {
				if (contours > 2) p.endContour();
				p.beginContour();
			}
			if (type != PathIterator.SEG_CLOSE) p.vertex(c[0], c[1]);
		}
		if (contours > 1) p.endContour();
		p.endShape(PApplet.CLOSE);
	}
}
