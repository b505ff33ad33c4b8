/*
 * Starts one Typoflow the first time any test asks for it, and keeps it in a static field shared
 * by all test classes. Test threads queue Runnables that a registered "pre" hook drains on the
 * sketch's thread before each draw. Key and mouse events are posted to the sketch and followed by
 * frame waits. Each wait fails the test after 60 seconds.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** Starts Typoflow once for all tests, as its main does, and hands it events and tasks between its frames. */
public class RunningSketch {
	static Typoflow sketch;
	/**
	 * A concurrent queue, because test threads add to it while the sketch's thread polls it.
	 */
	static final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

	/**
	 * Synchronized, so that concurrent callers start only one sketch.
	 */
	static synchronized Typoflow sketch() {
		if (sketch == null) {
			Typoflow s = new Typoflow();
			PApplet.runSketch(new String[] { "Typoflow" }, s);
			// Polls s directly: the field is still null here, so frames() would call sketch()
			// again and start a second sketch. Waiting for the third frame lets setup and the
			// first draws finish.
			waitFor(() -> s.frameCount > 2);
			// Processing calls this instance's pre() once per frame before draw; the instance only
			// carries the hook, since the queue is static.
			s.registerMethod("pre", new RunningSketch());
			sketch = s;
		}
		return sketch;
	}

	public void pre() {
		// Drains every queued task in the order it was added.
		for (Runnable task; (task = tasks.poll()) != null;) task.run();
	}

	/** Runs the task on the sketch's thread before a draw(), then lets two frames pass. */
	static void onSketch(Runnable task) throws Exception {
		// The FutureTask catches whatever the task throws, including failed assertions, and get()
		// rethrows it in the test's thread as an ExecutionException.
		FutureTask<Void> f = new FutureTask<Void>(task, null);
		tasks.add(f);
		// Blocks until the task has run, or throws a TimeoutException after 60 seconds.
		f.get(60, TimeUnit.SECONDS);
		// Two more frames let the sketch's draws react before the test asserts.
		frames(2);
	}

	static void frames(int n) {
		int end = sketch().frameCount + n;
		waitFor(() -> sketch.frameCount >= end);
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls every 10 ms (10,000,000 ns) until the condition holds; fail() throws, which ends
		// the loop at the deadline.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
			if (System.currentTimeMillis() > end) fail("timed out");
			else LockSupport.parkNanos(10000000);
	}

	static void key(int action, char key, int code) {
		// The event is queued for the sketch's thread; the two frames give it time to be handled.
		sketch().postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, code));
		frames(2);
	}

	static void type(String text) {
		// Sends one TYPE event per character, each followed by two frames, so "s !" takes three
		// events and six frames.
		for (char c : text.toCharArray()) key(KeyEvent.TYPE, c, 0);
	}

	static void mouse(int action, int x, int y) {
		sketch().postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
		frames(2);
	}
}
