import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import moonlander.library.Moonlander;

import processing.core.PApplet;

public class demo extends PApplet {
	final int CANVAS_WIDTH = 1920;
	final int CANVAS_HEIGHT = 1080;
	final int CUBES_IN_ROW = 64;
	final int CUBES_IN_COLUMN = 32;
	final int CUBE_WIDTH = 25;
	final int CUBE_HEIGHT = 20;
	int FLASH_ROW = 0;
	int FLASH_ROW_DIRECTION = 1; // start by flashing rightwards
	float WAVE_HEIGHT = 0;
	int TEXT_Y_POS_OFFSET = 500;
	DemoCube[][] cubes = new DemoCube[CUBES_IN_ROW][CUBES_IN_COLUMN];
	Minim minim;
	AudioPlayer song;
	FFT fft;
	Moonlander moonlander;

	public void settings() {
		size(displayWidth, displayHeight, OPENGL);
	}

	public void setup() {
		size(displayWidth, displayHeight, OPENGL);
		noStroke();
		frameRate(30);
		smooth();
		initCubes();
		setupAudio();
	}

	public void setupAudio() {
		minim = new Minim(this);
		song = minim.loadFile("Rune_Factory_-_8_Bit_Adventurer_short.wav");
		// initialize moonlander with sequence
		moonlander = Moonlander.initWithSoundtrack(this, "dialup.wav", 127, 8);

		fft = new FFT(song.bufferSize(), song.sampleRate());
		moonlander.start();
	}

	public void draw() {
		moonlander.update();
		background(0, 0, 0);
		// get the number of seconds the sketch has run (for keeping track of timing)
		float seconds = millis() / 1000f;
		// The spectrum is refreshed only while waves are cued or the song plays. flashRows reads
		// whatever spectrum was computed last.
		if ((int) moonlander.getValue("startWaves") != 0 || song.isPlaying()) {
			fft.forward(song.mix);
			// the cubes "wave"
			cubeWaves(seconds);
		}
		// start and play song at the right time
		if ((int) moonlander.getValue("startSong") != 0 && !song.isPlaying()) {
			song.play();
		}
		// quit after 52 seconds
		if (seconds > 52)
			exit();
		// move the origin to the center of the canvas
		translate(this.width / 2, this.height / 2, 0);
		// make the row "flash"
		flashRows(FLASH_ROW);
		// progress the flashing row
		if (seconds > (FLASH_ROW / 100)) {
			if ((int) moonlander.getValue("flashRowLoop") == 1) {
				FLASH_ROW += FLASH_ROW_DIRECTION;
				// Bouncing mode: reaching 64 flips the direction and steps back to 63, and going
				// below 0 steps back to 0, so the end rows are lit on two frames in a row.
				if (FLASH_ROW == CUBES_IN_ROW) {
					FLASH_ROW_DIRECTION = -1;
					FLASH_ROW += FLASH_ROW_DIRECTION;
				}
				if (FLASH_ROW < 0) {
					FLASH_ROW_DIRECTION = 1;
					FLASH_ROW += FLASH_ROW_DIRECTION;
				}

			} else {
				// Wrapping mode: the row after 63 is 0.
				FLASH_ROW = ++FLASH_ROW % CUBES_IN_ROW;
			}
		}
		// move the whole canvas down (the text is above)
		translate(0.0f, 100.0f, -50.0f);
		// set text style
		fill(255);
		// draw the text once the song is past 24 seconds
		if ((song.position() / 1000f) > 24) {
			drawText();
		}
		// The tilt applies only to the cube grid. The text drawn above stays untilted.
		pushMatrix(); // save the current canvas state
		rotateX(12.3f);
		// draw the cube base
		drawCubes();
		// make the cubes show up on cue
		callCubes();

		popMatrix(); // reset the canvas state
	}

	public void callCubes() {
		int cubeX = (int) moonlander.getValue("x");
		int cubeY = (int) moonlander.getValue("y");
		if (cubeX == 0 || cubeY == 0) {
			return;
		}
		cubes[cubeX][cubeY].setH(40);
		cubes[cubeX][cubeY].draw(0, 255, 0);

		// calculate the surrounding cubes and adjust the drawing, to create a pretty effect
		int minX = (cubeX > 5) ? cubeX - 5 : 0;
		int minY = (cubeY > 5) ? cubeY - 5 : 0;
		int maxX = ((cubeX + 5) > CUBES_IN_ROW) ? CUBES_IN_ROW : (cubeX + 5);
		int maxY = ((cubeY + 5) > CUBES_IN_COLUMN) ? CUBES_IN_COLUMN : (cubeY + 5);
		for (int i = minX; i < maxX; i++) {
			for (int j = minY; j < maxY; j++) {
				// Green falls off as 1 over the distance from the cued cube.
				cubes[i][j].draw(0, 255 * (1 / dist(cubeX, cubeY, i, j)), 0);
			}
		}
	}

	public void drawText() {
		// slide the text into place
		if (TEXT_Y_POS_OFFSET > 70) {
			TEXT_Y_POS_OFFSET -= 8;
		}
		pushMatrix();
		// title
		textSize(72);
		fill(255, 0, 0);
		text("BeatCubes", -1060, -390 - TEXT_Y_POS_OFFSET, -100);
		// credits
		textSize(24);
		text("Music: 8 Bit Adventurer by Rune Factory", -1060, -540 - TEXT_Y_POS_OFFSET, -100);
		popMatrix();
	}

	public void cubeWaves(float seconds) {
		for (int i = 0; i < CUBES_IN_ROW; i++) {
			for (int j = 0; j < CUBES_IN_COLUMN; j++) {
				// The wave is the sum of a sine along i and a smaller one along j, both scaled by
				// WAVE_HEIGHT. The first term is scaled by WAVE_HEIGHT twice, so the waves sit
				// flat at height 0.
				cubes[i][j].setY((sin((seconds * 5) + i) * 10 * WAVE_HEIGHT + sin((seconds * 5) + j) * 10 * 0.3f)
						* WAVE_HEIGHT);
			}
		}
		// Grows by 0.05 per frame, about 20 frames at 30 fps to reach 1, up to 27 s into the song.
		// After that it shrinks by the same step.
		if (WAVE_HEIGHT < 1 && (song.position() / 1000f) < 27) {
			WAVE_HEIGHT += 0.05f;
		} else {
			if (WAVE_HEIGHT > 0) {
				WAVE_HEIGHT -= 0.05f;
			} else {
				if ((song.position() / 1000f) < 29) {
					song.close();
				}
			}
		}
	}

	public void initCubes() {
		// make an array of cube objects
		for (int i = 0; i < CUBES_IN_ROW; i++) {
			for (int j = 0; j < CUBES_IN_COLUMN; j++) {
				// Columns are centered on x = 0, so i = 0 sits at -800 and i = 63 at 775. Each
				// column steps 25 further away along negative z.
				cubes[i][j] = new DemoCube((i * CUBE_WIDTH - ((CUBES_IN_ROW / 2) * CUBE_WIDTH)), 0, -(j * CUBE_WIDTH),
						CUBE_HEIGHT);
			}
		}
	}

	public void drawCubes() {
		for (int i = 0; i < CUBES_IN_ROW; i++) {
			for (int j = 0; j < CUBES_IN_COLUMN; j++) {
				cubes[i][j].draw();
			}
		}
	}

	public void flashRows(int cubeX) {

		// flash all columns except the specified column
		for (int i = 0; i < CUBES_IN_ROW; ++i) {
			if (i != cubeX) {
				for (int j = 0; j < CUBES_IN_COLUMN; ++j) {
					// Each frame scales the stored color by 0.7, so a flashed column fades out
					// over the frames that follow.
					cubes[i][j].flash(floor(cubes[i][j].getR() * 0.7f), floor(cubes[i][j].getG() * 0.7f),
							floor(cubes[i][j].getB() * 0.7f));
					// shorten the tall cubes over time (to create a ticker effect for the rises)
					float h = cubes[i][j].getH();
					float newH;
					// Raised cubes lose 5 per frame until they are back at base height.
					if (cubes[i][j].getH() > CUBE_HEIGHT) {
						newH = h - 5;
					} else {
						newH = CUBE_HEIGHT;
					}
					cubes[i][j].setH(newH);
				}
			}
		}
		// fetch the band intensity for the selected column
		float dot = fft.getBand(fft.specSize() / (cubeX + 1)) * 10;
		for (int j = 0; j < CUBES_IN_COLUMN; ++j) {
			// fetch color values from moonlander
			int red = (int) moonlander.getValue("flashColorRed");
			int green = (int) moonlander.getValue("flashColorGreen");
			int blue = (int) moonlander.getValue("flashColorBlue");
			// flash the cubes for this column
			cubes[cubeX][j].flash(red, green, blue);

			// calculate the height of cube based on distance from the middle and dot intensity
			float newH = dot - 10 * (j < CUBES_IN_COLUMN / 2 ? CUBES_IN_COLUMN / 2 - j : j - CUBES_IN_COLUMN / 2);
			// minimum height
			if (newH < CUBE_HEIGHT) {
				newH = CUBE_HEIGHT;
			}
			cubes[cubeX][j].setH(newH);
		}
	}

	public static void main(String[] args) {
		String[] defaultArgs = new String[] { "--full-screen", "--bgcolor=#666666", "--hide-stop", "demo" };
		// User arguments are appended after the defaults.
		if (args != null) {
			PApplet.main(concat(defaultArgs, args));
		} else {
			PApplet.main(defaultArgs);
		}
	}

	class DemoCube {
		float x, y, z, h;
		int r, g, b;
		DemoCube(float x, float y, float z, float h) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.h = h;
			this.r = 0;
			this.g = 0;
			this.g = 0;
		}
		public float getX() {
			return x;
		}
		public float getY() {
			return y;
		}
		public float getZ() {
			return z;
		}
		public float getH() {
			return h;
		}
		public void setX(float x) {
			this.x = x;
		}
		public void setY(float y) {
			this.y = y;
		}
		public void setZ(float z) {
			this.z = z;
		}
		public void setH(float h) {
			this.h = h;
		}
		public int getR() {
			return r;
		}
		public int getG() {
			return g;
		}
		public int getB() {
			return b;
		}
		public void draw() {
			pushMatrix();
			translate(this.x, this.y, this.z);
			stroke(255, 0, 0);
			fill(this.r, this.g, this.b);
			// Boxes are 5 narrower than the 25 spacing, which leaves gaps between neighbors.
			box(CUBE_WIDTH - 5, this.h, CUBE_WIDTH - 5);
			popMatrix();
		}
		public void draw(float r_, float g_, float b_) {
			pushMatrix();
			translate(this.x, this.y, this.z);
			stroke(255, 0, 0);
			fill(r_, g_, b_);
			box(CUBE_WIDTH - 5, this.h, CUBE_WIDTH - 5);
			popMatrix();
		}
		public void flash(int r, int g, int b) {
			this.r = r;
			this.g = g;
			this.b = b;
		}
	}
}
