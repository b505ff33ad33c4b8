/*
 * Drives the sketch's control panel and checks that each control reaches the sketch's state. A
 * control is set either directly, through onSketch on the sketch's thread, or by posting mouse and
 * key events at panel coordinates. The test then reads fields of s.app and s.app.v. All the tests
 * share one running sketch, so most of them set their controls back before they end.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import controlP5.Bang;
import controlP5.ColorWheel;
import controlP5.Numberbox;
import controlP5.Range;
import controlP5.ScrollableList;
import controlP5.Slider;
import controlP5.Textfield;
import controlP5.Toggle;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** Each group of the panel reaches the sketch through its plugs, callbacks and listeners. */
class PanelTest extends RunningSketch {
	/**
	 * This is the one shared sketch; whichever test class runs first starts it.
	 */
	final Typoflow s = sketch();

	@Test
	void theSeedFieldSetsTheSeedAndTextThatIsNoNumberDrawsANewOne() throws Exception {
		// The text only reaches the sketch on submit(), which parses "1234" into the seed.
		onSketch(() -> s.cp5.get(Textfield.class, "seed").setText("1234").submit());
		assertEquals(1234, s.app.v.rng_seed);
		// Text that is no number still counts: the sketch draws a fresh seed, so the test only
		// checks that it moved away from 1234.
		onSketch(() -> s.cp5.get(Textfield.class, "seed").setText("abc").submit());
		assertNotEquals(1234, s.app.v.rng_seed);
	}

	@Test
	void flowfieldControls() throws Exception {
		onSketch(() -> s.cp5.get(Slider.class, "resolution").setValue(20));
		assertEquals(20, s.app.field.resolution);
		// Hovering the resolution slider shows the field's vectors for as long as the mouse stays
		// there, and moving to 900,700, off the panel, hides them again.
		mouse(MouseEvent.MOVE, 100, 70); // over the resolution slider
		assertTrue(s.app.show_vectors_temporarily);
		mouse(MouseEvent.MOVE, 900, 700);
		assertFalse(s.app.show_vectors_temporarily);
		// Index 3 of the list maps to PERLIN_POLAR.
		onSketch(() -> s.cp5.get(ScrollableList.class, "noise method").setValue(3));
		assertEquals(Typoflow.NoiseMethod.PERLIN_POLAR, s.app.v.field.noise_method);
		// In the sketch's colour mode, pure red reads back as hue 0 and saturation 100, each
		// within 0.5.
		onSketch(() -> s.cp5.get(ColorWheel.class, "c_background").setRGB(0xFFFF0000));
		assertEquals(0, s.hue(s.app.v.colors.background), 0.5);
		assertEquals(100, s.saturation(s.app.v.colors.background), 0.5);
		// Puts the background, noise method and resolution back, because later tests see this same
		// sketch.
		onSketch(() -> {
			s.cp5.get(ColorWheel.class, "c_background").setRGB(0xFF000000);
			s.cp5.get(ScrollableList.class, "noise method").setValue(0);
			s.cp5.get(Slider.class, "resolution").setValue(6);
		});
	}

	@Test
	void aNumberboxTakesATypedValue() throws Exception {
		int size = s.app.v.font.size;
		// The press and release focus the font size box, and the typed "200" is committed by the
		// newline.
		mouse(MouseEvent.PRESS, 200, 540); // the Text group's font size box
		mouse(MouseEvent.RELEASE, 200, 540);
		for (char c : "200\n".toCharArray()) key(KeyEvent.PRESS, c, c);
		assertEquals(200, s.app.v.font.size);
		mouse(MouseEvent.MOVE, 900, 700);
		onSketch(() -> s.cp5.get(Numberbox.class, "font size").setValue(size));
		assertEquals(size, s.app.v.font.size);
	}

	@Test
	void agentControls() throws Exception {
		onSketch(() -> s.cp5.get(Slider.class, "max. speed").setValue(5));
		assertEquals(5, s.app.agents.get(0).maxspeed);
		// There is one agent for each outline point but the last, so this is the count before any
		// are added.
		int agents = s.app.font_points.length - 1;
		// The slider adds its 100 agents on top of the outline's agents.
		onSketch(() -> s.cp5.get(Slider.class, "number").setValue(100));
		assertEquals(agents + 100, s.app.agents.size());
		// A hue of 120 on the fill wheel sets the agents' minimum hue and also the high end (index
		// 1) of the hue range.
		onSketch(() -> s.cp5.get(ColorWheel.class, "c_agent_fill").setHSL(120, 100, 50));
		assertEquals(120, s.app.v.agent.c_min_h);
		assertEquals(120, s.cp5.get(Range.class, "hue range").getArrayValue(1));
		onSketch(() -> s.cp5.get(Range.class, "opacity range").setRangeValues(30, 40));
		assertEquals(30, s.app.v.agent.c_min_a);
		assertEquals(40, s.app.v.agent.c_max_a);
		onSketch(() -> {
			s.cp5.get(Slider.class, "number").setValue(0);
			s.cp5.get(Slider.class, "max. speed").setValue(1);
			s.cp5.get(Bang.class, "clear").setValue(0);
		});
		assertEquals(agents, s.app.agents.size());
	}

	@Test
	void spawningContinuouslyStopsWhileTheFrameRateIsUnder12() throws Exception {
		onSketch(() -> s.cp5.get(Toggle.class, "spawn continuosly").setValue(true));
		assertTrue(s.app.v.agent.spawn_continuosly);
		// The task runs in pre, just before the next draw, so that draw sees a rate of 5. It turns
		// spawning off and sets the panel's toggle back to 0.
		onSketch(() -> s.frameRate = 5);
		assertFalse(s.app.v.agent.spawn_continuosly);
		assertEquals(0, s.cp5.get(Toggle.class, "spawn continuosly").getValue());
	}
}
