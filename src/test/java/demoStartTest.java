import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class demoStartTest {
	@Test
	public void job1StartsThroughMainAndQuitsAfter52s() throws Exception {
		long started = System.nanoTime();
		// a user argument comes after the defaults, which end with the sketch's name
		Process demo = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "demo", "user")
				.inheritIO().start();
		// 90 s leaves room past the 52 s the demo runs before it quits by itself.
		assertTrue(demo.waitFor(90, TimeUnit.SECONDS));
		assertEquals(0, demo.exitValue());
		assertTrue((System.nanoTime() - started) / 1e9 > 52);
	}
}
