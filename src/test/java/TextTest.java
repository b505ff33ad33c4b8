/*
 * Checks how the text becomes agents: typing, TAB hiding the panel, clicks moving the text, and
 * falling back when a font is missing. After each test the panel is shown again and the sketch is
 * rebuilt from "Flow". Assertions made inside onSketch run on the sketch's thread and reach the
 * test through the FutureTask's get().
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** The start, and the text: typing, the panel hidden by TAB, the click, the font. */
class TextTest extends RunningSketch {
	final Typoflow s = sketch();

	@AfterEach
	void restore() throws Exception {
		// TAB toggles the panel, so it is pressed only when a test left the panel hidden.
		if (!s.app.v.show_gui) key(KeyEvent.PRESS, PApplet.TAB, 9);
		onSketch(() -> {
			s.app.text = "Flow";
			s.app.init();
		});
	}

	@Test
	void startTurnsFlowIntoAgentsOnItsOutlineThatMove() throws Exception {
		// An array, so the lambda can hand agent 0's position out of the task.
		float[] start = new float[2];
		onSketch(() -> {
			assertEquals("Flow", s.app.text);
			// Restarting puts agent i on outline point i, shifted by the text position, within
			// 0.01.
			s.app.restart_agents();
			assertEquals(s.app.font_points.length - 1, s.app.agents.size());
			for (int i = 0; i < s.app.agents.size(); i++) {
				assertEquals(s.app.font_points[i].x + s.app.v.font.pos_x, s.app.agents.get(i).location.x, 0.01);
				assertEquals(s.app.font_points[i].y + s.app.v.font.pos_y, s.app.agents.get(i).location.y, 0.01);
			}
			start[0] = s.app.agents.get(0).location.x;
			start[1] = s.app.agents.get(0).location.y;
		});
		// By now onSketch's two frames have passed, so agent 0 must have moved from where it
		// started.
		assertTrue(s.app.agents.size() > 500);
		assertNotEquals(0, PApplet.dist(start[0], start[1], s.app.agents.get(0).location.x, s.app.agents.get(0).location.y));
	}

	@Test
	void typingGrowsTheTextAndBackspaceShrinksIt() throws Exception {
		int points = s.app.font_points.length;
		// With the panel shown, "s" and the space are typed but "!" is not. The outline gains
		// points, and the agent count follows them.
		type("s !");
		assertEquals("Flows ", s.app.text);
		assertTrue(s.app.font_points.length > points);
		assertEquals(s.app.font_points.length - 1, s.app.agents.size());
		onSketch(() -> s.app.text = "");
		// Backspace on empty text leaves it empty, with no outline points and no agents.
		key(KeyEvent.PRESS, PApplet.BACKSPACE, 8);
		assertEquals("", s.app.text);
		assertNull(s.app.font_points);
		assertTrue(s.app.agents.isEmpty());
	}

	@Test
	void withThePanelHiddenDigitsAndSignsAreTypedAndAClickMovesTheText() throws Exception {
		// While the panel shows, a click does not move the text.
		mouse(MouseEvent.PRESS, 400, 700);
		assertNotEquals(400, s.app.v.font.pos_x);
		key(KeyEvent.PRESS, PApplet.TAB, 9);
		assertFalse(s.app.v.show_gui);
		// Once the panel is hidden, the digit and the sign are typed too.
		type("1?");
		assertEquals("Flow1?", s.app.text);
		mouse(MouseEvent.PRESS, 400, 700);
		assertEquals(400, s.app.v.font.pos_x);
		assertEquals(700, s.app.v.font.pos_y);
		// Agent 0 follows the text to the click, within 5 pixels, since it keeps moving during the
		// frames.
		assertEquals(400 + s.app.font_points[0].x, s.app.agents.get(0).location.x, 5);
	}

	@Test
	void aFontThatCannotBeReadFallsBack() throws Exception {
		onSketch(() -> {
			// With no font and a path that does not exist, init still loads a font and builds
			// agents. The path is reset within the same task, so the next init uses the bundled
			// font.
			s.app.font = null;
			s.app.v.font.path = "fonts/missing.ttf";
			s.app.init();
			assertNotNull(s.app.font);
			assertTrue(s.app.agents.size() > 100);
			s.app.v.font.path = "fonts/default.ttf";
		});
	}
}
