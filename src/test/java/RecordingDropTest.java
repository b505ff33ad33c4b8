/*
 * Tests recording and file drops against the shared sketch. Holding ';' writes a parameters file,
 * a high-resolution PNG and an MP4 into the working directory, all named after record_time. The
 * files are deleted in a finally block. The frame count is checked with ffprobe, which must be on
 * the PATH. Drops call dropEvent directly with a DropEvent for a path, then wait a few frames for
 * the sketch to react.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import controlP5.Slider;
import controlP5.Toggle;
import drop.DropEvent;
import processing.core.PImage;
import processing.event.KeyEvent;

/** Holding ';' records; dropping a font or a parameters file loads it. */
class RecordingDropTest extends RunningSketch {
	final Typoflow s = sketch();

	/**
	 * Lists the files in the working directory whose names start with the given prefix.
	 */
	static File[] files(String prefix) {
		return new File(".").listFiles((dir, name) -> name.startsWith(prefix));
	}

	@Test
	void holdingSemicolonSavesParametersHighresImageAndVideo() throws Exception {
		// With 2000 extra agents, some are likely to reach the capture's right edge.
		onSketch(() -> {
			s.cp5.get(Toggle.class, "capture video").setValue(true);
			s.cp5.get(Toggle.class, "capture highres images (affects speed)").setValue(true);
			s.cp5.get(Slider.class, "number").setValue(2000);
		});
		try {
			// The key is held for ten frames, and record_time, which names the files, is read only
			// after the release.
			key(KeyEvent.PRESS, ';', ';');
			frames(10);
			key(KeyEvent.RELEASE, ';', ';');
			String time = s.record_time;
			assertTrue(new File(time + "_parameters.json").isFile());
			File png = new File(time + "_hq.png");
			// The PNG may appear after the release, so the test waits until it has bytes. Thirty
			// more frames then pass before it is loaded, since a non-empty file may still be
			// incomplete.
			waitFor(() -> png.length() > 0);
			frames(30);
			PImage image = s.loadImage(png.getAbsolutePath());
			// The capture is 3840×2160 whatever the window size.
			assertEquals(3840, image.width);
			assertEquals(2160, image.height);
			// agents spread over the whole screen reach the capture's right edge, whatever the screen's width
			boolean right_edge = false;
			// This scans columns 3600 to 3839 of each row for any pixel with non-zero alpha (the
			// top byte). The pixel index is y*width+x; for example, row 1, column 3600 is
			// 3840+3600 = 7440.
			for (int y = 0; y < image.height; y++)
				for (int x = 3600; x < image.width; x++) right_edge |= image.pixels[y * image.width + x] >>> 24 != 0;
			assertTrue(right_edge);
			File[] movies = new File(".").listFiles((dir, name) -> name.startsWith(time + "_") && name.endsWith(".mp4"));
			// ffprobe decodes the first video stream and prints only its frame count. More than
			// one frame means the video kept recording across frames.
			Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
					"-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", movies[0].getPath()).start();
			assertTrue(Integer.parseInt(new String(probe.getInputStream().readAllBytes()).trim()) > 1);
		} finally {
			// Runs even when an assertion fails, so no recorded file or raised agent count
			// outlasts the test.
			for (File f : files(s.record_time)) f.delete();
			onSketch(() -> {
				s.cp5.get(Toggle.class, "capture video").setValue(false);
				s.cp5.get(Toggle.class, "capture highres images (affects speed)").setValue(false);
				s.cp5.get(Slider.class, "number").setValue(0);
			});
		}
	}

	@Test
	void releasingWithoutPressingSavesNothing() throws Exception {
		// Counts files beginning with "20" before and after; a release with no press before it
		// must add none.
		int before = files("20").length;
		key(KeyEvent.RELEASE, ';', ';');
		frames(10);
		assertEquals(before, files("20").length);
	}

	@Test
	void droppingAFontLoadsIt() throws Exception {
		// A system font path, so this test needs that file to exist.
		String serif = "/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf";
		// A different typeface moves the first outline point, so its x is compared.
		float before = s.app.font_points[0].x;
		s.dropEvent(new DropEvent(serif));
		frames(3);
		try {
			assertEquals(serif, s.app.v.font.path);
			assertNotEquals(before, s.app.font_points[0].x);
		} finally {
			// Reloads the bundled font, resolved from the working directory.
			s.dropEvent(new DropEvent(new File("data/fonts/default.ttf").getAbsolutePath()));
			frames(3);
		}
	}

	@Test
	void droppingParametersBringsTheSavedValuesBackAndAnotherFileChangesNothing() throws Exception {
		File saved = File.createTempFile("typoflow", "_parameters.json");
		// Saves max. force 3 and seed 42, then moves both away, so only a load can bring them
		// back.
		onSketch(() -> {
			s.cp5.get(Slider.class, "max. force").setValue(3);
			s.app.ui.set_rng_seed("42");
			s.cp5.saveProperties(saved.getAbsolutePath());
			s.cp5.get(Slider.class, "max. force").setValue(0.2f);
			s.app.ui.set_rng_seed("7");
		});
		// A dropped file of another kind must leave the seed at 7.
		s.dropEvent(new DropEvent(Files.createTempFile("typoflow", ".txt").toString()));
		frames(3);
		assertEquals(7, s.app.v.rng_seed);
		s.dropEvent(new DropEvent(saved.getAbsolutePath()));
		frames(3);
		assertEquals(3, s.app.v.agent.max_force);
		assertEquals(42, s.app.v.rng_seed);
		// Sets max. force back for the other tests; the seed stays at 42.
		onSketch(() -> s.cp5.get(Slider.class, "max. force").setValue(0.2f));
	}
}
