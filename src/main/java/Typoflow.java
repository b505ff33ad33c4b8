/*
 * Processing sketch that turns typed text into outline points with geomerative, spawns particle
 * agents at those points and steers them through a noise-generated flow field, leaving trails on
 * off-screen layers. Every frame draw() calls Main.update once to apply pending file loads, move
 * agents and optionally re-animate the field, then Main.draw paints text and agents into whichever
 * buffer fbuf currently points at. All tunable state lives in one Visuals object that the
 * ControlP5 callbacks in UI, the key and mouse handlers and drag-and-drop edit. Most edits then
 * call init, clear_buffers or restart_agents to rebuild the field, font points and agents from the
 * seeded RNG. Holding the record key draws each frame a second time into a 3840x2160 layer and
 * optionally into an MP4, and releasing it saves a PNG.
 */
import com.hamoid.VideoExport;

import controlP5.Accordion;
import controlP5.Bang;
import controlP5.CallbackEvent;
import controlP5.CallbackListener;
import controlP5.ColorWheel;
import controlP5.ControlEvent;
import controlP5.ControlListener;
import controlP5.ControlP5;
import controlP5.Group;
import controlP5.Numberbox;
import controlP5.Range;
import controlP5.ScrollableList;
import controlP5.Slider;
import controlP5.Textfield;
import controlP5.Textlabel;
import controlP5.Toggle;

import drop.DropEvent;
import drop.SDrop;

import geomerative.RCommand;
import geomerative.RFont;
import geomerative.RG;
import geomerative.RGroup;
import geomerative.RPoint;
import geomerative.RShape;

import java.util.ArrayList;
import java.util.regex.Pattern;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PVector;
import processing.event.KeyEvent;

/**
 * Processing applet hosting the whole program; its callbacks (setup, draw, key, mouse and drop
 * events) forward to the single Main instance in app.
 */
public class Typoflow extends PApplet {

	/**
	 * Encodes recorded frames to MP4 while recording with capture_video on; created in setup with
	 * fixed quality and 30 fps.
	 */
	VideoExport videoExport;
	PGraphics pg;

	/**
	 * Selects the formula init_noise uses to turn noise samples into field vectors; the display
	 * strings fill the UI dropdown.
	 */
	public enum NoiseMethod {

		PERLIN("Perlin: cartesian"),
		PERLINx100("Perlin: cartesian x100"),
		PERLINx500("Perlin: cartesian x500"),
		PERLIN_POLAR("Perlin: polar"),

		KAMPYLE("Kampyle of Eudoxus"),
		ASTROID("Astroid"),
		ASTROID2("Astroid variant"),
		TIME("Time"), 
		SWIRL("Swirl");

		/**
		 * Human-readable label returned by toString and shown in the noise method list.
		 */
		private final String val;

		NoiseMethod(String val) {
			this.val = val;
		}

		public String toString() {
			return this.val;
		}

		/**
		 * Builds the dropdown labels in ordinal order, so list index n equals
		 * NoiseMethod.values()[n]; set_noise_method and the list's initial setValue(ordinal) rely
		 * on that match.
		 */
		public static String[] toArray(){
			String[] a = new String[NoiseMethod.values().length];
			for(int i=0; i < NoiseMethod.values().length; i++) {
				a[i] = NoiseMethod.values()[i].toString();
			}
			return a;
		}
	} // NoiseMethod

	/**
	 * Fixed size of the high-resolution recording layer; draw scales the scene by REC_BUFFER_WIDTH
	 * / width so it fills this buffer.
	 */
	int REC_BUFFER_WIDTH = 3840;
	int REC_BUFFER_HEIGHT = 2160;

	/**
	 * Created in setup and used by every callback; handlers running before setup finishes would
	 * find it null.
	 */
	Main app;
	ControlP5 cp5;
	SDrop drop;

	// Layers used to paint
	PGraphics main_layer;
	PGraphics rec_layer;

	// Flags set while recording
	boolean recording = false;
	/**
	 * One-shot flag: the first recorded frame clears rec_layer, starts the movie and paints the
	 * background, then resets it.
	 */
	boolean rec_initializing = false;

	// Filename timestamp for the current (or last) recording
	String record_time;

	// Filename of the parameters (JSON) or font to load next time we can (after draw has finished)
	String load_params = "";
	String load_font = "";

	/**
	 * Processing runs this once after settings, so width and height hold the full-screen size here
	 * and the layers can match it.
	 */
	public void setup() {
		// Switches every later color() call and hue/saturation/brightness read to HSB with ranges
		// 360, 100, 100 and alpha 100; all color literals in Visuals assume this.
		colorMode(HSB, 360, 100, 100, 100);
		// geomerative needs this before any RFont is built, which happens inside new Main below.
		RG.init(this);
		drop = new SDrop(this);
		main_layer = createGraphics(width, height);
		// Explicit JAVA2D renderer for the 4K recording buffer, independent of the window size.
		rec_layer  = createGraphics(REC_BUFFER_WIDTH, REC_BUFFER_HEIGHT, JAVA2D); 

		videoExport = new VideoExport(this);
		videoExport.setQuality(100, 64);
		videoExport.setFrameRate(30);

		// Main is built last because its constructor creates fonts, the UI and the field, all of
		// which need RG, the layers and the window size set up above.
		app = new Main(this);
	}

	/**
	 * Per-frame pipeline: update state once, optionally render into the recording layer, render
	 * into main_layer, show it, capture video, then overlay the vectors.
	 */
	public void draw() {

		// Runs once per frame even while recording, so the recorded and on-screen images show the
		// same agent positions.
		app.update();

		background(app.v.colors.background);

		// While recording, the scene is drawn twice per frame, first into rec_layer and then into
		// main_layer, which roughly doubles drawing cost.
		if (recording) {
			app.set_frame_buffer(rec_layer);
			app.fbuf.beginDraw();

			// Runs only on the first frame after the record key goes down; the movie filename
			// combines the timestamp with frameCount so repeated recordings in one second still
			// differ.
			if (rec_initializing) {
				app.fbuf.clear();
				if (app.v.capture_video) {
					videoExport.setMovieFileName(record_time + "_" + frameCount + ".mp4");
					videoExport.startMovie();
				}
				// When transparent_save is on, the buffer stays cleared so the saved PNG keeps an
				// alpha background.
				if (!app.v.transparent_save)
					app.fbuf.background(app.v.colors.background);
				rec_initializing = false;
			}

			app.fbuf.pushMatrix();
			// Scales window coordinates up to the recording size, e.g. a 1920-pixel-wide window
			// gives 3840 / 1920 = 2, so agent positions still match the screen.
			app.fbuf.scale((float) REC_BUFFER_WIDTH / width);
			app.draw();
			app.fbuf.popMatrix();

			app.fbuf.endDraw();
			// Restores the default so code outside these blocks draws to the window.
			app.set_frame_buffer(g);
		}

		// Draw main layer 
		app.set_frame_buffer(main_layer);
		app.fbuf.beginDraw();
		app.draw();
		app.fbuf.endDraw();
		app.set_frame_buffer(g);
		// main_layer keeps trails between frames unless Visuals.redraw clears it, and is copied
		// over the window background each frame.
		image(main_layer, 0, 0);

		// Frame capture comes before draw_vector_overlay so the helper vectors never reach the
		// video.
		if (recording && app.v.capture_video) {
			videoExport.saveFrame();
		}

		app.draw_vector_overlay();
	} // draw()

	/* - - Main app. Keeps all information a state is made of. Updates and draws. - - */

	class Main {	
		/**
		 * Single parameter store shared with UI, which holds the same reference as ui.v.
		 */
		Visuals v;
		UI ui;


		/**
		 * Window-sized cache of the drawn flow field, rebuilt by init_vector_layer only when the
		 * field or background color changes.
		 */
		PGraphics vector_layer;

		PGraphics fbuf;          // framebuffer

		FlowField field;
		ArrayList<Agent> agents;
		RFont font;
		RShape font_shape;
		RGroup font_group;
		/**
		 * Points sampled along the text outline; populate and populate_continuosly spawn agents at
		 * these, offset by the font position.
		 */
		RPoint[] font_points;

		String text;

		boolean show_vectors_temporarily; // Show while mouse is hovering over resolution slider
		boolean vectors_drawn;
		/**
		 * Third noise coordinate; it grows every frame but only reaches the field while animate is
		 * on, and init uses 0 otherwise.
		 */
		float time;

		/**
		 * Construction order matters: Visuals first because UI reads it, a random seed before init
		 * uses it, fbuf set to g before init paints the background, and ui.setup last so controls
		 * start from the final state.
		 */
		Main(PApplet applet) {
			vector_layer = createGraphics(width, height);
			agents = new ArrayList<Agent>();
			text = "Flow";

			show_vectors_temporarily = false;
			vectors_drawn = false;

			time = 0;
			v = new Visuals();

			cp5 = new ControlP5(applet);
			ui = new UI(cp5, this);

			randomize_rng();

			// Until draw() swaps buffers, fbuf must be non-null because init and redraw paint its
			// background.
			fbuf = g;          // default framebuffer is g itself
			init_font_pos();
			init();
			ui.setup();
		} 

		public void set_frame_buffer(PGraphics f) {
			this.fbuf = f;
		}

		/**
		 * Reseeds noise and random with rng_seed before populate, so the same seed always respawns
		 * agents at the same random positions.
		 */
		public void redraw() {
			vectors_drawn = false;
			noiseSeed(v.rng_seed);
			randomSeed(v.rng_seed);
			fbuf.background(v.colors.background);
			agents.clear();
			populate();
		}

		/**
		 * Full rebuild: font outline, a fresh FlowField for the current resolution and noise
		 * scale, the vector cache, then agents. Seeding before the field makes the noise and the
		 * agents reproducible for a given seed.
		 */
		public void init() {
			init_font();
			fbuf.background(v.colors.background);
			noiseSeed(v.rng_seed);
			randomSeed(v.rng_seed);
			field = new FlowField(v.field.resolution, v.field.noise_scale);
			field.init_noise(v.field.animate ? time : 0, v.field.noise_method);
			init_vector_layer();
			redraw();
		}

		/**
		 * Draws the field in a color derived from the background to keep contrast. For the default
		 * black background (hue 0, saturation 0, brightness 0) this gives hue 360, saturation 100
		 * - 100 = 0 and brightness 100, i.e. white vectors.
		 */
		public void init_vector_layer() {
			vector_layer.beginDraw();
			vector_layer.clear();
			field.draw(vector_layer, color(
					360 - hue(v.colors.background), 
					100 - map(saturation(v.colors.background), 0, 100, 100, 30), 
					100 - brightness(v.colors.background)));
			vector_layer.endDraw();
		}

		/**
		 * Sets the applet's text font only so textAscent can measure it; the agents use the
		 * geomerative RFont built in init_font.
		 */
		public void init_font_pos() {
			// Position text and adjust by text size
			textSize(v.font.size);
			PFont pf = createFont(v.font.path, v.font.size);
			// Falls back to Arial when the font file cannot be created, so textAscent below still
			// has a font.
			if (pf == null) pf = createFont("Arial", v.font.size);
			textFont(pf);

			// (0, 0) is the untouched default and means place the text automatically; any other
			// position is shifted by the GUI width when the GUI is visible and moved down by the
			// ascent so it marks the top of the glyphs.
			if (v.font.pos_x == 0 && v.font.pos_y == 0) {
				v.font.pos_x = v.show_gui ? v.GUI_WIDTH : 0 + width/2;
				v.font.pos_y += height/2 + textAscent()/5;
			} else {
				v.font.pos_x += (v.show_gui ? v.GUI_WIDTH : 0);
				v.font.pos_y += textAscent();
			}
		}

		/**
		 * Draws the outlined text at the font position using the stroke and fill toggles; only
		 * called when font.draw is on.
		 */
		public void draw_text() {
			if (v.font.stroke) fbuf.stroke(v.colors.font_stroke);
			else fbuf.noStroke();
			if (v.font.fill) fbuf.fill(v.colors.font_fill);
			else fbuf.noFill();

			fbuf.pushMatrix();
			fbuf.translate(v.font.pos_x, v.font.pos_y);
			font.draw(text);
			fbuf.popMatrix();
		}

		/**
		 * Builds the RFont, then samples the outline of the current text into font_points; called
		 * whenever the text, size or position changes.
		 */
		public void init_font() {
			try {
				font = new RFont(v.font.path, v.font.size, LEFT);
			} catch (NullPointerException e) {
				println("Cannot load font " + v.font.path + "!");
				if (font == null) {
					font = new RFont("Arial", v.font.size, LEFT);
					println("Defaulting to Arial.");
				}
			}
			// Uniform segment length means points are spaced evenly along the outline, so a
			// smaller value yields more font_points and therefore more agents.
			RCommand.setSegmentLength(v.font.rcommand_segment_length);
			RCommand.setSegmentator(RCommand.UNIFORMLENGTH);
			font_shape = font.toShape(text);
			font_group = font.toGroup(text);
			font_points = font_group.getPoints();
		}

		/**
		 * Each channel is drawn uniformly from its min/max pair in HSB. With the defaults (hue
		 * 0-0, saturation 0-0, brightness 80-100, alpha 10-50) agents are semi-transparent greys
		 * to white.
		 */
		public void spawn_agent(float x, float y) {
			agents.add(new Agent(x, y, 
					color(random(v.agent.c_min_h, v.agent.c_max_h), 
							random(v.agent.c_min_s, v.agent.c_max_s), 
							random(v.agent.c_min_b, v.agent.c_max_b),
							random(v.agent.c_min_a, v.agent.c_max_a)),
							v.agent.size,
							v.agent.max_force, v.agent.max_speed));
		}

		/**
		 * Spawns agent.num agents at random screen positions, then, if spawn_on_start is set, one
		 * agent per outline point offset by the text position.
		 */
		public void populate() {
			if (v.agent.num > 0) {
				// Generate random agents anywhere on screen
				for (int i=0; i < v.agent.num; i++) {
					float x = random(width), y = random(height);
					spawn_agent(x, y);
				}
			}

			// Both guards only skip the text-based spawning; the random agents above are already
			// added.
			if (!v.agent.spawn_on_start) return;
			if (font_points == null) return;

			for (int i = 0; i < font_points.length-1; i++) {
				RPoint  point = font_points[i];
				float x = point.x + v.font.pos_x;
				float y = point.y + v.font.pos_y;
				spawn_agent(x, y);
			}	
		}

		/**
		 * Adds a sparse sample of outline agents on each call; update calls it every frame while
		 * spawn_continuosly is on, until the count reaches agent.max.
		 */
		public void populate_continuosly() {
			if (font_points == null) return;
			// Cap the number of agents
			if (agents.size() >= v.agent.max) return;
			// Random step between the font points that get an agent
			int jump = (int) random(50, 100);
			// int cast of random(50, 100) gives a step from 50 to 99; with 1000 outline points and
			// a step of 50, 20 agents are added this frame.
			for (int i = 0; i < font_points.length; i += jump) {
				RPoint point = font_points[i];
				float x = point.x + v.font.pos_x;
				float y = point.y + v.font.pos_y;
				spawn_agent(x, y);
			}
		}

		/**
		 * Collects first and removes afterwards, since removing from the list inside the for-each
		 * loop would throw ConcurrentModificationException.
		 */
		public void remove_offscreen_agents() {
			ArrayList<Agent> rm = new ArrayList<Agent>();

			for (Agent a : agents) {
				float x = a.location.x, y = a.location.y;
				// Agents get a 20-pixel margin before removal; inside it lookup clamps them to the
				// edge cells of the field.
				if (x < -20 || x > width + 20 || y < -20 || y > height + 20)
					rm.add(a);
			}
			agents.removeAll(rm);
		} // remove_offscreen_agents

		/**
		 * Wipes the window, the trail layer and the recording layer, so every rebuild starts from
		 * an empty canvas.
		 */
		public void clear_buffers() {
			clear(); // main framebuffer
			main_layer.beginDraw();
			main_layer.clear();
			main_layer.endDraw();
			rec_layer.beginDraw();
			rec_layer.clear();
			rec_layer.endDraw();
		} // clear_buffers

		/**
		 * Respawns agents without rebuilding the field or reseeding, so random positions differ
		 * from the last spawn.
		 */
		public void restart_agents() {
			app.agents.clear();
			app.populate();
			if (app.v.agent.spawn_continuosly) app.populate_continuosly();
		}

		/**
		 * Per-frame state step, run before anything is drawn.
		 */
		public void update() {
			// Drop events only record a filename; the load happens here, between frames, so
			// parameters and font never change partway through drawing.
			if (load_params.length() > 0) {
				cp5.loadProperties(load_params);
				load_params = "";
				app.init();
				app.clear_buffers();
				// Submitting the seed field pushes the loaded seed through set_rng_seed, which
				// rebuilds with it.
				cp5.get(Textfield.class, "seed").submit();
			}

			if (load_font.length() > 0) {
				v.font.path = load_font;
				load_font = "";
				app.init();
				app.clear_buffers();
			}

			// Continuous spawning is switched off automatically when the frame rate drops below
			// 12, and the toggle is updated so the UI matches.
			if (frameRate < 12) {
				v.agent.spawn_continuosly = false;
				cp5.get(Toggle.class, "spawn continuosly").setValue(false);
			}

			remove_offscreen_agents();

			// With anim_speed 1 the noise time advances 0.02 per frame; the field is regenerated
			// from it only while animate is on.
			time += v.field.anim_speed / 50f;
			if (v.field.animate) {
				field.init_noise(time, v.field.noise_method);
				init_vector_layer();
			}
			if (v.agent.spawn_continuosly) populate_continuosly();

			// Each agent first accumulates a steering force from the field, then integrates it;
			// swapping the calls would apply the force one frame late.
			for (Agent a: agents) {
				a.follow(field);
				a.update();
			}
		}

		/**
		 * Trails build up because the buffer is only cleared when redraw is on; otherwise agents
		 * paint over the previous frames.
		 */
		public void draw() {
			if (v.redraw)
				fbuf.background(v.colors.background);

			if (v.font.draw) draw_text();

			// draw agents
			for (Agent a: agents) {
				a.draw(fbuf);
			}
		} // draw

		/**
		 * Shown when the vector toggle is on or while the mouse hovers the resolution slider;
		 * drawn straight onto g so it never lands in main_layer or a recording.
		 */
		public void draw_vector_overlay() {
			if (!(v.field.draw_vectors || show_vectors_temporarily)) return;
			g.image(vector_layer, 0, 0);
			vectors_drawn = true;
		}

		/**
		 * Picks a seed in 0 to 9999; callers must run init afterwards for it to take effect.
		 */
		public void randomize_rng() {
			v.rng_seed = (int) random(10000);
		}

	} // Main

	/**
	 * Processing calls this before setup, so width and height are the display size from then on.
	 */
	public void settings() {
		fullScreen();
	}

	/**
	 * TAB toggles the GUI and returns early; the record key starts a recording; the switch handles
	 * deletion and exit.
	 */
	public void keyPressed() {
		if (key == TAB) {
			app.v.show_gui = !app.v.show_gui;
			if (app.v.show_gui) cp5.show();
			else cp5.hide();
			return;
		}

		if (key == '`' || key == ';') {
			// Key auto-repeat sends repeated presses while the key is held, and this guard keeps
			// them from restarting the recording.
			if (recording == true) return;
			// The same timestamp names the parameters JSON, the movie and the PNG of this
			// recording; the JSON can later be dropped back on the window to restore these
			// settings.
			record_time = get_time();
			cp5.saveProperties(record_time + "_parameters.json");
			app.ui.show_rec(true);
			rec_initializing = true;
			recording = true;
			app.clear_buffers();
			app.restart_agents();
		}

		switch (key) {
		case BACKSPACE:
		case DELETE:
			// max(0, ...) keeps substring valid when the text is already empty.
			app.text = app.text.substring(0, max(0, app.text.length() - 1));
			app.init_font();
			app.restart_agents();
			app.clear_buffers();
			break;
		case ESC:
			exit();
			break;
		case ENTER:
		case RETURN:
			break;
		}
	}

	/**
	 * Letters and space are always appended; digits and the special characters only when the GUI
	 * is hidden, since with the GUI visible they are likely typed into a control.
	 */
	public void keyTyped() {
		if ((key >= 'A' && key <= 'z') || key == ' ') {
			app.text += key;
			app.init_font();
			app.restart_agents();
			app.clear_buffers();
			return;
		}

		if (!app.v.show_gui) {
			// Extra chars when GUI is hidden
			String special = ",.<>?!@#$%^&*()(_-=+[]{}\\/|:";
			if ((key >= '0' && key <= '9') || (special.indexOf(key) >= 0)) {
				app.text += key;
				app.init_font();
				app.restart_agents();
				app.clear_buffers();
				return;
			}
		}
	}

	/**
	 * When key is released, if recording, stop recording and save frame buffer
	 */
	public void keyReleased() {
		// Ends the recording started in keyPressed: closes the movie if one was started, then
		// saves either the 4K layer or the window-sized trail layer as PNG.
		if (key == '`' || key == ';') {
			if (recording == false) return;
			if (app.v.capture_video) videoExport.endMovie();
			if (app.v.capture_offscreen) rec_layer.save(record_time + "_hq.png");
			else main_layer.save(record_time + ".png");
			recording = false;
			app.ui.show_rec(false);
		}
	} // keyReleased

	/**
	 * Ignored while the GUI is visible so clicks on controls do not move the text; the new
	 * position is used as is, without the GUI offset init_font_pos adds.
	 */
	public void mousePressed() {
		if (app.v.show_gui) return;

		app.v.font.pos_x = mouseX;
		app.v.font.pos_y = mouseY;
		app.clear_buffers();
		app.init_font();
		app.restart_agents();
	}

	/* - - Drag & Drop Save & Load - - */

	public void dropEvent(DropEvent ev) {
		// Only records the path; Main.update loads it at the start of the next frame.
		String f = ev.toString();
		if (!ev.isFile()) {
			println("Cannot load " + f);
			return;
		}
		if (f.endsWith(".ttf")) {
			load_font = f;
			println("Will load font from " + f);
			return;
		} 
		// Matches the names keyPressed writes, i.e. timestamp plus "_parameters.json".
		if (f.endsWith("parameters.json")) {
			load_params = f;
			println("Will load parameters from " + f);
			return;
		}

		println("Unrecognized file type for " + f);
		return;
	} // dropEvent

	/* - - Particles and their movement - - */

	class Agent {
		/**
		 * Kinematic state for simple steering: acceleration collects forces during a frame and
		 * update integrates it.
		 */
		PVector location, velocity, acceleration;
		float point_size, maxforce, maxspeed;
		int color_fill;

		Agent(float x, float y, int fill, float size, float max_force, float max_speed) {
			color_fill = fill;
			point_size = size;
			acceleration = new PVector(0, 0);
			velocity = new PVector(0, 0);
			location = new PVector(x, y);
			maxspeed = max_speed;
			maxforce = max_force;
		}

		/**
		 * Euler step: add acceleration, cap speed at maxspeed, move, then zero acceleration so
		 * forces never carry over to the next frame.
		 */
		public void update() {
			velocity.add(acceleration);
			velocity.limit(maxspeed);
			location.add(velocity);
			acceleration.mult(0);
		}

		public void applyForce(PVector force) {
			acceleration.add(force);
		}

		// A method that calculates a steering force towards a target
		// STEER = DESIRED MINUS VELOCITY
		private void seek(PVector target) {
			PVector desired = PVector.sub(target, location);  // A vector pointing from the location to the target

			// Normalize desired and scale to maximum speed
			desired.normalize();
			desired.mult(maxspeed);
			// Steering = Desired minus Velocity
			PVector steer = PVector.sub(desired, velocity);
			steer.limit(maxforce);  // Limit to maximum steering force

			applyForce(steer);
		}

		/**
		 * Steers toward the field direction at the agent's cell: the desired velocity is the field
		 * vector times maxspeed, and the steering force is that minus the current velocity, capped
		 * at maxforce.
		 */
		public void follow(FlowField flow) {
			// What is the vector at that spot in the flow field?
			PVector desired = flow.lookup(location);
			// Scale it up by maxspeed
			desired.mult(maxspeed);
			// Steering is desired minus velocity
			PVector steer = PVector.sub(desired, velocity);
			steer.limit(maxforce);  // Limit to maximum steering force
			applyForce(steer);
		} // follow

		/**
		 * Draws a filled dot of point_size at the agent's location with no stroke.
		 */
		public void draw(PGraphics f) {
			f.noStroke();
			f.fill(color_fill);
			f.pushMatrix();
			f.translate(location.x, location.y);
			f.ellipse(0, 0, point_size, point_size);
			f.popMatrix();
		} // draw
	}

	/* - - GUI - ControlP5 - - */

	public void makeEditable(Numberbox n) {
		// Lets the user type a value into a number box: clicking activates keyboard input, and
		// leaving the box deactivates it and submits what was typed.
		final NumberboxInput nin = new NumberboxInput(n);

		n.onClick(new CallbackListener() {
			public void controlEvent(CallbackEvent theEvent) {
				nin.setActive(true);
			}
		}).onLeave(new CallbackListener() {
			public void controlEvent(CallbackEvent theEvent) {
				nin.setActive(false);
				nin.submit();
			}
		});
	} // makeEditable

	/**
	 * Helper class that allows typing a value into a number box,
	 * see makeEditable
	 */
	public class NumberboxInput {
		/**
		 * Characters typed since activation; shown in place of the box's value until submitted.
		 */
		String text = "";
		Numberbox n;
		boolean active;

		NumberboxInput(Numberbox theNumberbox) {
			n = theNumberbox;
			// Processing calls keyEvent on this object for every key event, so input filtering
			// happens in keyEvent and depends on active.
			registerMethod("keyEvent", this);
		}

		/**
		 * Only key presses while active count. Enter submits, backspace drops the last character,
		 * and other characters are kept only if the result still matches digits with an optional
		 * point and up to two decimals.
		 */
		public void keyEvent(KeyEvent k) {
			if (k.getAction() != KeyEvent.PRESS || !active) return;  
			if (k.getKey() == ENTER) { // Keyboard Enter
				submit();
				return;
			}
			if (k.getKeyCode() == PApplet.BACKSPACE) {
				text = text.isEmpty() ? "" : text.substring(0, text.length()-1);
			} else if (k.getKey() < 255) {
				String s = text+k.getKey(); 
				// For example "3" then "." gives "3.", accepted because zero decimals are allowed;
				// "3.14" is accepted but a further "5" making "3.145" is rejected.
				if (Pattern.matches("\\d+([.]\\d{0,2})?", s))
					text += k.getKey();
			}
			n.getValueLabel().setText(text);
		}


		/**
		 * Activating clears both the buffer and the label so typing starts from an empty field.
		 */
		public void setActive(boolean b) {
			active = b;
			if (active) {
				n.getValueLabel().setText("");
				text = "";
			}
		}

		/**
		 * A non-empty buffer is parsed and set as the box value, which fires its plugTo callback;
		 * an empty one just restores the label to the current value.
		 */
		public void submit() {
			if(!text.isEmpty()) {
				n.setValue(PApplet.parseFloat(text));
				text = "";
			} else{
				n.getValueLabel().setText("" + n.getValue());
			}
		}
	}


	/* - - Flow Field - - */

	class FlowField {
		// Below this resolution the vectors are not drawn at all
		final static int IGNORE_DRAW_RESOLUTION_TRESH = 12;
		// Above this resolution the vectors get arrow heads
		final static int SIMPLIFIED_DRAW_RESOLUTION_TRESH = 24;

		/**
		 * Indexed [column][row], i.e. [x][y]; every cell must be filled by init_noise before
		 * lookup is used.
		 */
		final PVector[][] field;
		final float resolution;
		final double noise_scale;
		final int rows, cols;
		private float arrowsize = 3;

		/**
		 * Rejects resolutions below 1. Grid size rounds up, so a 1920x1080 window at resolution 7
		 * gives ceil(274.3) = 275 columns and ceil(154.3) = 155 rows, and the last partial cells
		 * are covered.
		 */
		public FlowField(float resolution, float noise_scale) {
			if (resolution < 1)
				throw new IllegalArgumentException("Constructing field with subpixel resolution is not supported.");
			this.resolution = resolution;
			this.noise_scale = noise_scale;
			rows = ceil(height / resolution);
			cols = ceil(width / resolution);
			field = new PVector[cols][rows];
		} 

		/**
		 * Must be called each time we create a new field
		 */
		public void init_noise(float anim_key, NoiseMethod method) {
			// Noise is sampled at cell index times noise_scale, so a smaller scale gives smoother,
			// larger swirls; anim_key is the third noise dimension, so increasing it morphs the
			// field smoothly.
			float yoff = 0, xoff;
			for (int y = 0; y < rows; y++) {
				xoff = 0;
				for (int x = 0; x < cols; x++) {
					switch (method) {
					case PERLIN: {
						// Perlin noise in [0, 1] becomes an angle, e.g. 0.25 maps to PI/2, and the
						// cell gets a unit vector pointing down the screen.
						float n = map(noise(xoff, yoff, anim_key), 0, 1, 0, TWO_PI);
						field[x][y] = PVector.fromAngle(n); 
						break; 
					}
					case PERLINx100: {
						// Multiplying by 100 makes the angle wrap many times, so small noise
						// changes turn the vector sharply; the x500 case does the same with a
						// larger factor.
						float n = 100 * map(noise(xoff/5f, yoff/5f, anim_key), 0, 1, -1, 1);
						field[x][y] = new PVector(cos(n), sin(n)); 
						break;
					}
					case PERLINx500: {
						float n = 500 * map(noise(xoff/5f, yoff/5f, anim_key), 0, 1, -1, 1);
						field[x][y] = new PVector(cos(n), sin(n)); 
						break;
					}
					case PERLIN_POLAR: {
						float n = map (noise(xoff/5, yoff/5, anim_key), 0, 1, -1, 1); 
						// Both components are equal, so every vector lies on the diagonal and only
						// its length and sign vary.
						field[x][y] = new PVector(n, n); 
						break;
					}
					case KAMPYLE: {
						float n = 6 * map(noise(xoff, yoff, anim_key), 0, 1, -1, 1);
						float sec = 1/sin(n), xt = sec, yt = tan(n)*sec;
						// Kampyle of Eudoxus parametrisation (sec n, tan n * sec n), normalized to
						// unit length.
						field[x][y] = new PVector(xt, yt).normalize(); 
						break;
					}
					case ASTROID: {
						float n = 5 * map(noise(xoff, yoff, anim_key), 0, 1, -1, 1),
						sinn = sin(n), cosn = cos(n), xt  = sq(sinn)*sinn, yt  = sq(cosn)*cosn;
						// Astroid components sin^3 and cos^3, so lengths stay at most 1.
						field[x][y] = new PVector(xt, yt); 
						break;
					}
					case ASTROID2: {
						float n1a = 3 * map(noise(xoff, yoff, anim_key), 0, 1, -1, 1),
						n1b = 3 * map(noise(xoff, yoff, anim_key), 0, 1, -1, 1);
						// Two curve points are computed from the first noise sample and fed back
						// as coordinates into a second noise lookup, which supplies the angles for
						// x and y separately.
						PVector v1 = Noise.rect_hyperbola(n1a);
						PVector v2 = Noise.astroid(n1b);
						float n2a = 3 * map(noise(v1.x, v1.y, anim_key), 0, 1, -1, 1),
						n2b = 3 * map(noise(v2.x, v2.y, anim_key), 0, 1, -1, 1);
						field[x][y] = new PVector(cos(n2a), sin(n2b)); 
						break;
					}
					case TIME: {
						float n1a = 3 * map(noise(xoff/2, yoff/2, anim_key), 0, 1, -1, 1),
						n1b = 3 * map(noise(xoff/2, yoff/2, anim_key), 0, 1, -1, 1);
						float nn = 6 * map(noise(n1a, n1b, anim_key), 0, 1, -1, 1);
						// Noise of noise: a second sample taken at coordinates from the first
						// gives the angle of a unit vector.
						field[x][y] = Noise.circle(nn); break;
					}
					case SWIRL: {
						// Start with random x,y vector
						float n1 = 5 * map(noise(xoff/5f, yoff/5f, anim_key), 0, 1, -1, 1),
						n2 = 5 * map(noise(xoff/5f, yoff/5f, anim_key), 0, 1, -1, 1);

						// Chains three transforms: exp and swirl of the noise pair, their
						// difference, then waves2, scaled by 0.8.
						PVector v1 = Noise.vexp(new PVector(n1, n2), 1);    // exp(v)
						PVector v2 = Noise.swirl(new PVector(n2, n1), 1);   // swirl(v)
						PVector v3 = PVector.sub(v2, v1);                   // v2 - v1
						PVector v4 = Noise.waves2(v3, 1);                   // waves2  
						v4.mult(0.8f);
						field[x][y] = new PVector(v4.x, v4.y);
						break;
					}
					default:
						throw new RuntimeException("Invalid noise method");
					}
					// Offsets advance per cell and restart per row, so cell (x, y) samples noise
					// at (x * noise_scale, y * noise_scale).
					xoff += noise_scale;
				}
				yoff += noise_scale;
			}
		} // init_noise

		/**
		 * Skipped entirely below resolution 12, where the grid would be too dense to read.
		 */
		public void draw(PGraphics target, int stroke) {
			if (resolution < IGNORE_DRAW_RESOLUTION_TRESH)
				return;
			// Arrowhead size grows with cell size: resolution 25 gives 2 + 24/99 * 10, about 4.4
			// pixels.
			arrowsize = 2+map(resolution, 1, 100, 0, 10);
			// Vector length factor, e.g. resolution 25 maps to 8, so a unit vector is drawn 8
			// pixels long.
			int scale = (int) map(resolution, 0, 100, 0, 32);
			target.stroke(stroke);
			target.pushMatrix();
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					drawVector(target, col, row, scale);
				}
			}
			target.popMatrix();
		} // draw

		/**
		 * Draws one cell's vector as a line rotated to its heading, with arrowheads only above
		 * resolution 24.
		 */
		public void drawVector(PGraphics target, int col, int row, float scale) {
			target.pushMatrix();
			target.translate(
					col * resolution + width/resolution/2,
					row * resolution + height/resolution/2);
			target.rotate(field[col][row].heading());
			float len = field[col][row].mag() * scale; 
			// Zero-length and very short vectors are drawn as tiny flat ellipses so the cell still
			// shows a mark.
			if (len == 0)
				target.ellipse(0, 0, 1, 0);
			else if (len < 2)
				target.ellipse(0, 0, 2, 0);
			else {
				target.line(0, 0, len, 0);
				if (resolution > SIMPLIFIED_DRAW_RESOLUTION_TRESH) {
					target.line(len, 0, 
							len - arrowsize, arrowsize / 2);
					target.line(len, 0, 
							len - arrowsize, -arrowsize / 2);
				}
			}
			target.popMatrix();
		} // drawVector

		// Return the vector at a given position
		public PVector lookup(PVector v) {
			// Converts pixels to cell indices and clamps them, e.g. location (100, 50) at
			// resolution 6 gives cell (16, 8); off-screen agents get the nearest edge cell.
			int x = (int) constrain(v.x/resolution, 0, cols-1), 
					y = (int) constrain(v.y/resolution, 0, rows-1);

			// A null cell means a noise method left it unset; failing here names the cause instead
			// of a later NullPointerException.
			if (field[x][y] == null)
				throw new IllegalStateException("Field vectors are not "
						+ "generated correctly. Found null vector, please check your noise method.");
			return field[x][y];
		}

		/**
		 * Same clamping as lookup, but takes cell indices directly.
		 */
		public PVector get(int x, int y) {
			return field[constrain(x, 0, cols-1)][constrain(y, 0, rows-1)];
		}
	} // FlowField

	/**
	 * Stateless curve and warp helpers returning new vectors; init_noise uses some of them to
	 * shape field vectors.
	 */
	static class Noise {
		// superformula parameters a, b, m, n1, n2 and n3
		static final float superformula_a  = 1.0f;
		static final float superformula_b  = 1.0f;
		static final float superformula_m  = 6.0f;
		static final float superformula_n1 = 1;
		static final float superformula_n2 = 7;
		static final float superformula_n3 = 8;

		/**
		 * A n-th theta circle
		 */
		public static PVector circle(float n) { 
			return new PVector(cos(n), sin(n));
		}

		/**
		 * An astroid parametric plot
		 */
		public static PVector astroid(float n) {
			// Astroid point (sin^3 n, cos^3 n); both components stay within [-1, 1].
			float sinn = sin(n), cosn = cos(n),
					xt  = sq(sinn)*sinn, 
					yt  = sq(cosn)*cosn;
			return new PVector(xt, yt);
		}

		/**
		 * A cissoid
		 */
		public static PVector cissoid(float n) {
			// Cissoid point (2 sin^2 n, 2 sin^2 n * tan n).
			float sinn2 = 2 * sq(sin(n)), xt = sinn2, yt = sinn2*tan(n);
			return new PVector(xt, yt);
		}

		/**
		 * A kampyle of Eudoxus parametric plot
		 */
		public static PVector kampyle(float n) {
			// Kampyle point (sec n, tan n * sec n), unnormalized.
			float sec = 1/sin(n), xt = sec, yt = tan(n)*sec;
			return new PVector(xt, yt);
		}

		/**
		 * A rectangular hyperbola
		 */
		public static PVector rect_hyperbola(float n) {
			// Rectangular hyperbola point (1/sin n, tan n).
			float xt = 1/sin(n), yt = tan(n);
			return new PVector(xt, yt);
		}

		/**
		 * A superformula
		 */
		public static PVector superformula(float n) {
			// n: angle in radians

			float m     = superformula_m;
			float a     = superformula_a;
			float b     = superformula_b;
			float n1    = superformula_n1;
			float n2    = superformula_n2;
			float n3    = superformula_n3;

			// Superformula radius from the constants above. At n = 0, f1 = 1^7 = 1 and f2 = 0, so
			// fr = 1 and the point is (1, 0).
			float f1 = pow(abs(cos(m*n/4)/a), n2);
			float f2 = pow(abs(sin(m*n/4)/b), n3);
			float fr = pow(f1 + f2, -1/n1);
			float xt  = cos(n)*fr,
					yt  = sin(n)*fr;

			return new PVector(xt, yt);
		}

		/**
		 * Exp
		 */
		public static PVector vexp(PVector p, float weight) {
			// Polar form: radius weight * e^x, angle y, e.g. (0, PI/2) with weight 1 gives (0, 1).
			float r = weight * exp(p.x);
			return new PVector(r * cos(p.y), r * sin (p.y));
		}

		/**
		 * Swirl
		 */
		public static PVector swirl(PVector p, float weight) {
			// Rotation-like warp whose angle is the squared distance from the origin, so points
			// farther out are twisted faster.
			float r2 = sq(p.x) + sq(p.y);
			float sinr = sin(r2);
			float cosr = cos(r2);
			float newX = 0.8f*(sinr * p.x - cosr * p.y);
			float newY = 0.8f*(cosr * p.y + sinr * p.y);	
			return new PVector(weight * newX, weight * newY);
		}

		/**
		 * Another way of warping
		 */
		public static PVector waves2(PVector p, float weight) {
			// Adds sine ripples across the axes: x shifts with y and y with x, e.g. (0, 0) stays
			// (0, 0).
			float x = weight * (p.x + .9f* sin(p.y * 4));
			float y = weight * (p.y + .5f* sin(p.x * 5.555f));
			return new PVector(x, y);
		}
	}

	/* - - UI - - */

	class UI {
		/**
		 * Shared sizes for number boxes, text fields and toggles so the panel layout lines up.
		 */
		static final int NUMBERBOX_HEIGHT = 22;
		static final int NUMBERBOX_SMALL_WIDTH = 60;
		static final int CHECKBOX_SIDE = 22;

		ControlP5 cp5;
		Main app;
		Visuals v;

		/* - - metadata */

		Textlabel label_draw_vectors_res_too_high;

		/**
		 * Keeps a direct reference to app.v so callbacks can write parameters without going
		 * through app.
		 */
		UI(ControlP5 ui, Main app) {
			cp5 = ui;
			this.app = app;
			v = app.v;
		}

		/**
		 * Builds every control once; plugTo routes each control's value to the named method of
		 * this UI by reflection.
		 */
		public void setup() {

			cp5.addTextlabel("label_help")
			.setText(
					"ESC to exit\n" + 
					"TAB toggles UI\n" +
					"Record by holding down ;\n" +
					"\n" +
					"load save or change font (.ttf)\n" +
					"by drag and drop"
					)
			.setPosition(width - 150, 20);

			// Shares label_help's position; show_rec shows one and hides the other.
			cp5.addTextlabel("label_rec")
			.setText("recording, release to save")
			.setPosition(width - 150, 20)
			.hide();

			cp5.addFrameRate().setInterval(10).setLabel("fps" )
			.setPosition(width - 25, height - 20);

			// file

			Group g_file = cp5.addGroup("File").setBackgroundColor(v.colors.gui_background).setBackgroundHeight(120);

			cp5.addToggle("capture video").moveTo(g_file).setPosition(10,10).setSize(CHECKBOX_SIDE, CHECKBOX_SIDE).setValue(v.capture_video).plugTo(this, "set_capture_video");
			cp5.addToggle("capture highres images (affects speed)").moveTo(g_file).setPosition(90,10).setSize(CHECKBOX_SIDE, CHECKBOX_SIDE).setValue(v.capture_offscreen).plugTo(this, "set_capture_offscreen");

			// Auto clear is off so the seed stays visible after Enter; submitting calls
			// set_rng_seed with the text.
			cp5.addTextfield("seed").moveTo(g_file).setValue(v.rng_seed).setText(Integer.toString(v.rng_seed)).setPosition(10,60).setSize(190,NUMBERBOX_HEIGHT).setAutoClear(false).plugTo(this, "set_rng_seed");
			cp5.addBang("set_new_seed").moveTo(g_file).plugTo(this, "set_new_seed").setLabel("new").setPosition(210,60).setSize(50,NUMBERBOX_HEIGHT).getCaptionLabel().align(CENTER, CENTER);


			/* - - flowfield - - */

			Group g_flowfield = cp5.addGroup("Flowfield").setBackgroundColor(v.colors.gui_background).setBackgroundHeight(400);

			// Hovering the slider previews the vectors: the enter/leave callback toggles
			// show_vectors_temporarily, but only when vectors are off and the resolution is high
			// enough for them to be drawn.
			Slider slider = cp5.addSlider("resolution").setValue(v.field.resolution).plugTo(this, "set_resolution").moveTo(g_flowfield).setPosition(10, 10);
			slider.setRange(v.MAX_RESOLUTION, 1).setSize(250, NUMBERBOX_HEIGHT)
			.addCallback(new CallbackListener() {
				public void controlEvent(CallbackEvent ev) {
					// mouse entered the slider
					if (ev.getAction() == ControlP5.ACTION_ENTER && !v.field.draw_vectors && v.field.resolution >= FlowField.IGNORE_DRAW_RESOLUTION_TRESH) {
						app.show_vectors_temporarily = true;
					}	
					// mouse left the slider
					if (ev.getAction() == ControlP5.ACTION_LEAVE &&  app.show_vectors_temporarily) {
						app.show_vectors_temporarily = false;
					}	
				}
			});
			cp5.addTextlabel("label_resolution").moveTo(g_flowfield)
			.setText("determines granularity of flowfield:\n" +
					"1 means perpixel, 50 means vector every 1/50 of screen width")
			.setPosition(10,35);

			Numberbox nbox_noise_scale = cp5.addNumberbox("noise scale").moveTo(g_flowfield).setPosition(10,90).setSize(250, NUMBERBOX_HEIGHT).setDecimalPrecision(10).setMultiplier(0.001f).setScrollSensitivity(0.001f).setDirection(1).setValue(v.field.noise_scale).plugTo(this, "set_noise_scale");
			makeEditable(nbox_noise_scale);

			cp5.addToggle("animate").moveTo(g_flowfield).setPosition(10,135).setSize(CHECKBOX_SIDE, CHECKBOX_SIDE).setValue(v.field.animate).plugTo(this, "set_animate");
			cp5.addSlider("speed").setValue(v.field.anim_speed).plugTo(this, "set_anim_speed").moveTo(g_flowfield).setPosition(40,135).setRange(0, 1).setSize(220, NUMBERBOX_HEIGHT);

			cp5.addToggle("show vectors").moveTo(g_flowfield).setPosition(10,180).setSize(CHECKBOX_SIDE, CHECKBOX_SIDE).setValue(v.field.draw_vectors).plugTo(this, "set_draw_vectors"); 
			label_draw_vectors_res_too_high = cp5.addTextlabel("label_resolution_too_high").moveTo(g_flowfield).setText("ignored until resolution is reduced").setPosition(35, 180).setColorValue(v.colors.gui_warn_text).hide();

			cp5.addToggle("redraw").moveTo(g_flowfield).setPosition(238, 180).setSize(CHECKBOX_SIDE, CHECKBOX_SIDE).setValue(v.redraw).plugTo(this, "set_redraw");

			// On each broadcast the background color is copied from the wheel and the vector layer
			// is redrawn so its contrast color follows.
			cp5.addColorWheel("c_background", 0, 150, 150).setLabel("Background color").setRGB(v.colors.background).moveTo(g_flowfield).setPosition(10,225).addCallback(new CallbackListener() {
				public void controlEvent(CallbackEvent ev) {
					if (ev.getAction() == ControlP5.ACTION_BROADCAST) { 
						v.colors.background = color(cp5.get(ColorWheel.class, "c_background").getRGB()); 
						app.init_vector_layer();
					}
				}
			});

			// List index equals NoiseMethod ordinal, which set_noise_method uses to map back.
			cp5.addScrollableList("noise method").moveTo(g_flowfield).setSize(250, 100).setPosition(10,65).setBarHeight(20).setItemHeight(20).addItems(NoiseMethod.toArray()).setType(1).setOpen(false).setValue(v.field.noise_method.ordinal()).plugTo(this, "set_noise_method");

			/* - - text - - */

			Group g_text = cp5.addGroup("Text").setBackgroundColor(v.colors.gui_background).setBackgroundHeight(105);

			cp5.addTextlabel("label_text").moveTo(g_text)
			.setText("Type into canvas. New lines are not supported.\n\n" +
					"When you hide UI, special characters and numbers are allowed.")
			.setPosition(10,10);

			cp5.addTextlabel("label_pos").moveTo(g_text).setText("position").setPosition(10,45);

			Numberbox nbox_pos_x = cp5.addNumberbox("x").moveTo(g_text).setPosition(10,60).setSize(NUMBERBOX_SMALL_WIDTH, NUMBERBOX_HEIGHT).setDirection(1).setMultiplier(1).setScrollSensitivity(1).setValue(v.font.pos_x).plugTo(this, "set_text_pos_x");
			makeEditable(nbox_pos_x);

			makeEditable(
					cp5.addNumberbox("y").moveTo(g_text).setPosition(75,60).setSize(NUMBERBOX_SMALL_WIDTH, NUMBERBOX_HEIGHT).setDirection(1).setMultiplier(1).setScrollSensitivity(1).setValue(v.font.pos_y).plugTo(this, "set_text_pos_y")
					);
			makeEditable(
					cp5.addNumberbox("font size").moveTo(g_text).setPosition(170,60).setSize(NUMBERBOX_SMALL_WIDTH, NUMBERBOX_HEIGHT).setDirection(1).setMultiplier(1).setScrollSensitivity(1).setValue(v.font.size).plugTo(this, "set_font_size")
					);

			/* - - agent - - */

			Group g_agent = cp5.addGroup("Agent").setBackgroundColor(v.colors.gui_background).setBackgroundHeight(450);
			cp5.addTextlabel("label_agent1").moveTo(g_agent).setText("randomly located on canvas").setPosition(10,10);
			// Random-position agent count, capped at num_limit; set_agent_num clamps again.
			cp5.addSlider("number").moveTo(g_agent).setPosition(10,25).setRange(0,v.agent.num_limit).setSize(250, NUMBERBOX_HEIGHT).setValue(v.agent.num).plugTo(this, "set_agent_num");
			cp5.addScrollableList("follow behaviour").moveTo(g_agent).setSize(250, 350).setPosition(10,50).setBarHeight(20).setItemHeight(20).setType(1).setOpen(false).plugTo(this, "set_agent_behaviour");
			cp5.addSlider("max. speed").moveTo(g_agent).setPosition(10,80).setRange(1, 10).setSize(250, NUMBERBOX_HEIGHT).setValue(v.agent.max_speed).plugTo(this, "set_agent_max_speed");
			cp5.addSlider("max. force").moveTo(g_agent).setPosition(10,110).setRange(0, 10).setSize(250, NUMBERBOX_HEIGHT).setValue(v.agent.max_force).plugTo(this, "set_agent_max_force");

			// Starts the wheel at the midpoint of each color range. A pick collapses hue,
			// saturation and brightness ranges to that single color and moves the range sliders to
			// match.
			cp5.addColorWheel("c_agent_fill", 0, 150, 150).setLabel("Fill color").setHSL((v.agent.c_min_h+v.agent.c_max_h)/2, (v.agent.c_min_s+v.agent.c_max_s)/2, (v.agent.c_min_b+v.agent.c_max_b)/2).moveTo(g_agent).setPosition(10, 140).addCallback(new CallbackListener() {
				public void controlEvent(CallbackEvent ev) {
					if (ev.getAction() == ControlP5.ACTION_BROADCAST) {
						int c  = cp5.get(ColorWheel.class, "c_agent_fill").getRGB();
						v.agent.c_min_h = v.agent.c_max_h = PApplet.parseInt(hue(c));
						v.agent.c_min_s = v.agent.c_max_s = PApplet.parseInt(saturation(c));
						v.agent.c_min_b = v.agent.c_max_b = PApplet.parseInt(brightness(c));
						cp5.get(Range.class, "hue range").setRangeValues(v.agent.c_min_h, v.agent.c_max_h);
						cp5.get(Range.class, "saturation range").setRangeValues(v.agent.c_min_s, v.agent.c_max_s);
						cp5.get(Range.class, "brightness range").setRangeValues(v.agent.c_min_b, v.agent.c_max_b);
					}
				}
			});

			cp5.addToggle("spawn all on start").moveTo(g_agent).setPosition(180,140).setSize(CHECKBOX_SIDE, CHECKBOX_SIDE).setValue(v.agent.spawn_on_start).plugTo(this, "set_spawn_on_start");
			cp5.addToggle("spawn continuosly").moveTo(g_agent).setPosition(180,180).setSize(CHECKBOX_SIDE, CHECKBOX_SIDE).setValue(v.agent.spawn_continuosly).plugTo(this, "set_spawn_continuosly");
			cp5.addBang("clear").moveTo(g_agent).setPosition(180,220).setSize(50,NUMBERBOX_HEIGHT).setTriggerEvent(2).plugTo(this,  "clear_agents");

			// Broadcasting is off while the initial range values are set and back on afterwards,
			// so the listener only fires on user changes; the same pattern is used for the other
			// ranges.
			cp5.addRange("opacity range").moveTo(g_agent).setBroadcast(false).setPosition(10,310).setSize(220, NUMBERBOX_HEIGHT).setHandleSize(20).setRange(1,100).setRangeValues(v.agent.c_min_a, v.agent.c_max_a).setBroadcast(true).setColorForeground(color(255,40)).setColorBackground(color(255,40)).addListener(new ControlListener() {
				public void controlEvent(ControlEvent ev) {
					v.agent.c_min_a = PApplet.parseInt(ev.getController().getArrayValue(0)); v.agent.c_max_a = PApplet.parseInt(ev.getController().getArrayValue(1));}
			});

			cp5.addRange("hue range").moveTo(g_agent).setBroadcast(false).setPosition(10,335).setSize(220, NUMBERBOX_HEIGHT).setHandleSize(20).setRange(0,360).setRangeValues(v.agent.c_min_h, v.agent.c_max_h).setBroadcast(true).setColorForeground(color(255,40)).setColorBackground(color(255,40)).addListener(new ControlListener() {
				public void controlEvent(ControlEvent ev) {
					v.agent.c_min_h = PApplet.parseInt(ev.getController().getArrayValue(0)); v.agent.c_max_h = PApplet.parseInt(ev.getController().getArrayValue(1));}
			});

			cp5.addRange("saturation range").moveTo(g_agent).setBroadcast(false).setPosition(10,360).setSize(220, NUMBERBOX_HEIGHT).setHandleSize(20).setRange(0,100).setRangeValues(v.agent.c_min_s, v.agent.c_max_s).setBroadcast(true).setColorForeground(color(255,40)).setColorBackground(color(255,40)).addListener(new ControlListener() {
				public void controlEvent(ControlEvent ev) {
					v.agent.c_min_s = PApplet.parseInt(ev.getController().getArrayValue(0)); v.agent.c_max_s = PApplet.parseInt(ev.getController().getArrayValue(1));}
			});

			cp5.addRange("brightness range").moveTo(g_agent).setBroadcast(false).setPosition(10,385).setSize(220, NUMBERBOX_HEIGHT).setHandleSize(20).setRange(0,100).setRangeValues(v.agent.c_min_b, v.agent.c_max_b).setBroadcast(true).setColorForeground(color(255,40)).setColorBackground(color(255,40)).addListener(new ControlListener() {
				public void controlEvent(ControlEvent ev) {
					v.agent.c_min_b = PApplet.parseInt(ev.getController().getArrayValue(0)); v.agent.c_max_b = PApplet.parseInt(ev.getController().getArrayValue(1));}
			});

			// accordion

			Accordion accordion = cp5.addAccordion("acc").setPosition(20,20).setWidth(320).addItem(g_file).addItem(g_flowfield).addItem(g_text).addItem(g_agent);
			// Collapse mode and open indices set which groups start expanded.
			accordion.setCollapseMode(1);
			accordion.open(1,2,3);

		}


		/* - - UI Callbacks - - */

		public void set_resolution(int n) {
			// Equal values return early, so repeated broadcasts of the same value do not trigger a
			// rebuild.
			if (v.field.resolution == n) return;
			v.field.resolution = n;
			app.init();
			app.clear_buffers();
			app.restart_agents();
			warn_high_resolution();
		}

		public void set_animate(boolean b) {
			v.field.animate = b;
		}     
		public void set_anim_speed(float n) {v.field.anim_speed = n;}
		public void set_noise_scale(float n) {
			// Noise scale changes the whole field, so it needs the same rebuild as resolution:
			// init, clear and respawn.
			if (v.field.noise_scale == n) return;
			v.field.noise_scale = n;
			app.init();
			app.clear_buffers();
			app.restart_agents();
		}

		/**
		 * Turning vectors off hides the warning immediately; warn_high_resolution then
		 * re-evaluates it.
		 */
		public void set_draw_vectors(boolean b) {
			v.field.draw_vectors = b;
			if (!b && label_draw_vectors_res_too_high != null)
				label_draw_vectors_res_too_high.hide();
			warn_high_resolution();
		}

		/**
		 * The null check covers calls made before setup has created the label. The warning shows
		 * when vectors are requested but the resolution is below the drawing threshold.
		 */
		public void warn_high_resolution() {
			if (label_draw_vectors_res_too_high == null) return;
			if (v.field.draw_vectors && v.field.resolution < FlowField.IGNORE_DRAW_RESOLUTION_TRESH) {
				label_draw_vectors_res_too_high.show();
			} else {
				label_draw_vectors_res_too_high.hide();
			}
		}

		/**
		 * Clears first, then init rebuilds the field with the new method and respawns agents.
		 */
		public void set_noise_method(int n) {
			v.field.noise_method = NoiseMethod.values()[n];

			app.clear_buffers();
			app.init();
		}

		public void set_redraw(boolean b) {v.redraw = b;}

		/**
		 * Positions come in without the GUI offset; init rebuilds font points and respawns agents
		 * at the new place.
		 */
		public void set_text_pos_x(int n) {
			if (n == v.font.pos_x) return;
			v.font.pos_x = n;
			app.init();
		}
		public void set_text_pos_y(int n) {
			if (n == v.font.pos_y) return;
			v.font.pos_y = n;
			app.init();
		}
		public void set_font_size(int n) {
			if (v.font.size == n) return;
			v.font.size = n;
			app.init();
		}

		public void set_agent_num(int n) {
			if (n == v.agent.num) return;
			// Clamped to 0 to num_limit before the rebuild that respawns agents.
			v.agent.num = constrain(n, 0, v.agent.num_limit);
			app.init();
		}
		/**
		 * Applies to live agents as well as future ones, so no rebuild is needed; max force works
		 * the same way.
		 */
		public void set_agent_max_speed(float n) {
			if (n == v.agent.max_speed) return;
			v.agent.max_speed = n;
			for (Agent a : app.agents) {
				a.maxspeed = n;
			}
		}
		public void set_agent_max_force(float n) {
			if (n==v.agent.max_force) return;
			v.agent.max_force = n;
			for (Agent a : app.agents) {
				a.maxforce = n;
			}
		}

		/**
		 * Enabling rebuilds at once so outline agents appear; disabling keeps the current agents
		 * until the next rebuild.
		 */
		public void set_spawn_on_start(boolean b) {
			v.agent.spawn_on_start = b;
			if (b) app.init();
		}

		public void set_spawn_continuosly(boolean b) {
			v.agent.spawn_continuosly = b;
		}

		/**
		 * Clears all buffers and respawns agents without changing field or seed.
		 */
		public void clear_agents() {
			app.clear_buffers();
			app.restart_agents();
		}

		/**
		 * Draws a new random seed, shows it in the text field and rebuilds; only main_layer is
		 * cleared here.
		 */
		public void set_new_seed() {
			app.randomize_rng();
			cp5.get(Textfield.class, "seed").setText(Integer.toString(v.rng_seed));
			app.init();
			main_layer.clear();
			println("Set rng seed to " + v.rng_seed);
		}
		/**
		 * Non-numeric input falls back to a fresh random seed; an unchanged number does nothing.
		 */
		public void set_rng_seed(String s) {
			int n = 0;
			try {
				n = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				set_new_seed();
				return;
			}
			// Only set if seed did change
			if (v.rng_seed == n) return;

			v.rng_seed = n;
			app.init();
			app.clear_buffers();
			cp5.get(Textfield.class, "seed").setText(Integer.toString(v.rng_seed));
		}

		public void set_capture_video(boolean b) {
			v.capture_video = b;
		} 
		public void set_capture_offscreen(boolean b) {
			v.capture_offscreen = b;
		} 

		/**
		 * Swaps the help text for the recording notice while the record key is held.
		 */
		public void show_rec(boolean b) {
			if (b) {
				cp5.get("label_rec").show();
				cp5.get("label_help").hide();
			} else {
				cp5.get("label_rec").hide();
				cp5.get("label_help").show();
			}
		}
	} /* UI */

	/* - - Visuals - - */

	class Visuals {

		/**
		 * HSB colors, valid only because setup switched colorMode before Visuals was built.
		 */
		class Colors {
			int background;

			int font_fill;
			int font_stroke;

			int gui_background;
			int gui_warn_text;

			Colors() {
				background = color(0,   0, 0);
				font_fill = color(0,   0, 100);
				font_stroke = color(0,   0, 100);
				gui_background = color(230, 10, 50, 100);
				gui_warn_text = color(360, 35, 100);
			}
		}

		/**
		 * Field parameters read by init and update; noise_method defaults to the plain Perlin
		 * case.
		 */
		class Field {
			float resolution;
			float noise_scale;
			float anim_speed;
			boolean draw_vectors;
			boolean apply_text;
			boolean animate;
			NoiseMethod noise_method;

			Field() {
				resolution = 6;
				noise_scale = 0.01f;
				anim_speed = 1f;
				draw_vectors = false;
				apply_text = false;
				animate = false;
				noise_method = NoiseMethod.PERLIN;
			}
		}

		/**
		 * pos_x and pos_y of 0 together mean auto-centre in init_font_pos. Size uses height, so
		 * Font must be built after settings has set the window size, which holds because Main is
		 * created in setup.
		 */
		class Font {
			String path;
			int pos_x;
			int pos_y;
			int size;
			int rcommand_segment_length;
			boolean draw;
			boolean fill;
			boolean stroke;

			Font() {
				path = "fonts/default.ttf";
				pos_x = 0;
				pos_y = 0;
				size = height / 3;
				rcommand_segment_length = 1;
				draw = false;
				fill = true;
				stroke = false;
			}
		}

		/**
		 * Inside Visuals the name Agent means this parameter class, not the particle class;
		 * spawn_agent reads the color ranges, size, force and speed from it.
		 */
		class Agent {
			boolean spawn_on_start;
			boolean spawn_continuosly;
			float   size;
			float   max_force;
			float   max_speed;
			int     num;
			int     num_limit;
			/**
			 * Ceiling on the agent count for continuous spawning; num_limit separately bounds the
			 * random-agent slider.
			 */
			int     max;
			int     c_min_a, c_max_a;
			int     c_min_h, c_max_h;
			int     c_min_s, c_max_s;
			int     c_min_b, c_max_b;

			Agent() {
				spawn_on_start = true;
				spawn_continuosly = false;
				size = 1;
				max_force = 0.2f;
				max_speed = 1;
				num = 0;
				num_limit = 20000;
				max = 100000;
				c_min_a = 10;
				c_max_a = 50;
				c_min_h = 0;
				c_max_h = 0;
				c_min_s = 0;
				c_max_s = 0;
				c_min_b = 80;
				c_max_b = 100;
			}
		}

		/**
		 * Horizontal offset added to text positions while the GUI is visible.
		 */
		final int GUI_WIDTH = 500;
		final int MAX_RESOLUTION = 100;
		boolean show_fps;
		boolean show_gui;
		boolean redraw;
		boolean transparent_save;
		boolean capture_video;
		boolean capture_offscreen;

		Colors  colors;
		Field   field;
		Font    font;
		Agent   agent;
		int     rng_seed;

		/**
		 * Defaults start with the GUI shown, transparent PNG saves and no video or high-resolution
		 * capture.
		 */
		Visuals() {
			colors  = new Colors();
			field   = new Field();
			font    = new Font();
			agent   = new Agent();
			show_fps = true;
			show_gui = true;
			redraw = false;
			transparent_save = true;
			capture_video = false;
			capture_offscreen = false;
			rng_seed = 0;
		}
	}

	/* - - Util - - */
	public static void main(String[] passedArgs) {
		// Launches the sketch by class name, appending any command-line arguments.
		String[] appletArgs = new String[] { "Typoflow" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}

	/**
	 * Timestamp used to name recordings: four-digit year, two-digit month and day, a dash, then
	 * two-digit hour, minute and second.
	 */
	public String get_time() {
		return year() + nf(month(), 2) + nf(day(), 2) + "-" + nf(hour(), 2) + nf(minute(), 2) + nf(second(), 2);
	} 
}
