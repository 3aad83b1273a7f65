/*
 * The tests drive one shared sketch, started once and left running between tests, and check its
 * behaviour in timeline order. They check sync track values, cube colours and heights, wave height
 * and title offset. waitFor polls a condition every 20 ms until a deadline. stop halts the loop
 * and waits for frameCount to settle, and step draws exactly one frame. Tests that call sketch
 * methods directly need a stopped loop; later tests resume it with loop.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;

// One running sketch, made by setup() from data/ as shipped. The tests run in the order of the jobs, which
// follows the sync data's timeline; those that call the sketch's methods themselves first stop its loop.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class demoTest {
	/**
	 * Static, so state such as FLASH_ROW, WAVE_HEIGHT and the song position carries from one test
	 * into the next.
	 */
	static demo sketch = new demo();
	static long started;

	@BeforeClass
	public static void start() throws Exception {
		PApplet.runSketch(new String[] { "demo" }, sketch);
		// The clock starts at the first drawn frame, so seconds() leaves out startup time.
		waitFor(() -> sketch.frameCount > 0, 30);
		started = System.nanoTime();
	}

	@AfterClass
	public static void stopBeforeTheDemoQuits() {
		sketch.noLoop();
	}

	static double seconds() {
		return (System.nanoTime() - started) / 1e9;
	}

	static double track(String name) {
		// The value is read at the row of the last update(), so it stays unchanged while the loop
		// is stopped unless update() is called.
		return sketch.moonlander.getValue(name);
	}

	static void waitFor(BooleanSupplier condition, double seconds) throws Exception {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (!condition.getAsBoolean()) {
			// The condition is checked before the deadline, so a condition that is already true
			// passes even with a zero timeout.
			assertTrue("timed out", System.nanoTime() < end);
			Thread.sleep(20);
		}
	}

	// stops the loop once the frame being drawn is done
	static void stop() throws Exception {
		if (sketch.isLooping()) {
			sketch.noLoop();
			int frames;
			do {
				frames = sketch.frameCount;
				// A frame count that is unchanged over a whole second counts as the last frame
				// being finished, so each stop takes at least one second.
				Thread.sleep(1000);
			} while (frames != sketch.frameCount);
		}
	}

	// draws one frame of the stopped sketch
	static void step() throws Exception {
		int frames = sketch.frameCount;
		sketch.redraw();
		// redraw only requests a frame, so this waits until draw has finished before any assertion
		// runs.
		waitFor(() -> sketch.frameCount > frames, 10);
	}

	@Test
	public void job2SyncTracksFollowTheSoundtrack() throws Exception {
		// startWaves turns 1 at row 34, 2 s in; it is read on the next frame
		waitFor(() -> track("startWaves") != 0, 10);
		assertTrue(seconds() > 1.5 && seconds() < 4.5);
		// flashColorRed runs linearly from 255 at row 0 to 0 at row 254
		assertEquals(255 * (1 - 34 / 254.0), track("flashColorRed"), 30);
	}

	@Test
	public void job3SongStartsOnCue() throws Exception {
		// startSong turns 1 at row 68, 4 s in
		waitFor(() -> sketch.song.isPlaying(), 10);
		assertTrue(seconds() > 3.5);
	}

	@Test
	public void job4ColumnFlashesInTheTrackColoursThenWrapsOrBounces() throws Exception {
		assertEquals(0, track("flashRowLoop"), 0);
		stop();
		// With flashRowLoop at 0, drawing row 62 should leave the next step's row wrapped to 0.
		sketch.FLASH_ROW = 62;
		step();
		demo.DemoCube cube = sketch.cubes[62][9];
		assertArrayEquals(new int[] { cube.getR(), cube.getG(), cube.getB() }, new int[] {
				(int) track("flashColorRed"), (int) track("flashColorGreen"), (int) track("flashColorBlue") });
		step();
		assertEquals(0, sketch.FLASH_ROW);
		sketch.loop();
		waitFor(() -> track("flashRowLoop") == 1, 15);
		stop();
		sketch.FLASH_ROW = 62;
		// With looping on, the row bounces: from 62 it goes to 63, stays at 63 once, then returns
		// to 62; the case at row 1 mirrors this at 0.
		for (int row : new int[] { 63, 63, 62 }) {
			step();
			assertEquals(row, sketch.FLASH_ROW);
		}
		sketch.FLASH_ROW = 1;
		for (int row : new int[] { 0, 0, 1 }) {
			step();
			assertEquals(row, sketch.FLASH_ROW);
		}
	}

	@Test
	public void job4FlashRulesForTheSpectrumAndTheOtherColumns() throws Exception {
		stop();
		// a tone in the band of column 10
		float[] tone = new float[sketch.song.bufferSize()];
		// A sine with band cycles over the buffer lands in FFT bin band, and ten times its
		// amplitude must exceed 100.
		int band = sketch.fft.specSize() / 11;
		for (int i = 0; i < tone.length; i++) {
			tone[i] = 0.025f * PApplet.sin(PApplet.TWO_PI * band * i / tone.length);
		}
		sketch.fft.forward(tone);
		float dot = sketch.fft.getBand(band) * 10;
		assertTrue(dot > 100);
		demo.DemoCube cube = sketch.cubes[5][3];
		cube.flash(200, 100, 50);
		cube.setH(40);
		// Expected after one call: the column 16 height equals dot, six columns away it is dot−60,
		// and the flashed cube keeps 0.7 of each colour with its height 5 lower; four more calls
		// leave its height at the floor of 20.
		sketch.flashRows(10);
		assertEquals(dot, sketch.cubes[10][16].getH(), 0.01);
		assertEquals(dot - 60, sketch.cubes[10][10].getH(), 0.01);
		assertEquals(dot - 60, sketch.cubes[10][22].getH(), 0.01);
		assertEquals(20, sketch.cubes[10][0].getH(), 0);
		assertArrayEquals(new int[] { 140, 70, 35, 35 }, new int[] { cube.getR(), cube.getG(), cube.getB(), (int) cube.getH() });
		for (int frame = 0; frame < 4; frame++) {
			sketch.flashRows(10);
		}
		assertEquals(20, cube.getH(), 0);
	}

	@Test
	public void job5CueNeedsBothXAndY() throws Exception {
		stop();
		waitFor(() -> {
			// The stopped loop no longer updates the row, so the condition advances it itself.
			sketch.moonlander.update();
			return track("x") != 0 && track("y") == 0;
		}, 20);
		sketch.callCubes();
		assertNotEquals(40, sketch.cubes[(int) track("x")][0].getH(), 0);
	}

	@Test
	public void job5CuedCubeRises() throws Exception {
		sketch.loop();
		waitFor(() -> track("x") != 0 && track("y") != 0
				&& sketch.cubes[(int) track("x")][(int) track("y")].getH() == 40, 10);
	}

	@Test
	public void job6WavesRiseBeforeTheSong27sThenSinkAndCloseIt() throws Exception {
		sketch.loop();
		waitFor(() -> sketch.WAVE_HEIGHT >= 0.95f, 10);
		float highest = 0;
		for (demo.DemoCube[] column : sketch.cubes) {
			highest = Math.max(highest, Math.abs(column[0].getY()));
		}
		assertTrue(highest > 5);
		stop();
		sketch.WAVE_HEIGHT = 0.5f;
		sketch.song.cue(20000);
		// At 20 s one call lifts the height by 0.05; past 27.5 s, eleven calls bring 0.55 down to
		// 0.
		sketch.cubeWaves(1);
		assertEquals(0.55f, sketch.WAVE_HEIGHT, 0.001);
		sketch.song.cue(27500);
		for (int frame = 0; frame < 11; frame++) {
			sketch.cubeWaves(1);
		}
		assertEquals(0, sketch.WAVE_HEIGHT, 0.001);
		int position = sketch.song.position();
		sketch.cubeWaves(1);
		Thread.sleep(500);
		// closed, the song stands still
		assertEquals(position, sketch.song.position());
	}

	@Test
	public void job7TitleSlidesInPastTheSong24sAndStays() throws Exception {
		stop();
		// One step at 27.5 s moves 500 to 492; from 78, two steps reach 70, where it stays.
		assertEquals(500, sketch.TEXT_Y_POS_OFFSET);
		// the song stands at 27.5 s since the waves closed it
		step();
		assertEquals(492, sketch.TEXT_Y_POS_OFFSET);
		sketch.TEXT_Y_POS_OFFSET = 78;
		step();
		step();
		assertEquals(70, sketch.TEXT_Y_POS_OFFSET);
	}
}
