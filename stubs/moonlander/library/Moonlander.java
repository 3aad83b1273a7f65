// Stand-in for the Moonlander library, which no registry here serves: only the members that demo calls.
// It does not connect to a Rocket editor (a separate host program); like the library's player, it plays
// the soundtrack through Minim and reads the sync tracks from syncdata.rocket in the sketch's data folder.
package moonlander.library;

import java.util.HashMap;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import processing.core.PApplet;
import processing.data.XML;

public class Moonlander {
	PApplet applet;
	String soundtrack;
	double rowsPerSecond;
	double row;
	AudioPlayer player;
	HashMap<String, XML[]> tracks = new HashMap<String, XML[]>();

	public static Moonlander initWithSoundtrack(PApplet applet, String soundtrack, int beatsPerMinute, int rowsPerBeat) {
		Moonlander moonlander = new Moonlander();
		moonlander.applet = applet;
		moonlander.soundtrack = soundtrack;
		moonlander.rowsPerSecond = beatsPerMinute / 60.0 * rowsPerBeat;
		return moonlander;
	}

	public void start() {
		for (XML track : applet.loadXML("syncdata.rocket").getChild("tracks").getChildren("track")) {
			tracks.put(track.getString("name"), track.getChildren("key"));
		}
		player = new Minim(applet).loadFile(soundtrack);
		player.play();
	}

	public void update() {
		row = player.position() / 1000.0 * rowsPerSecond;
	}

	public double getValue(String track) {
		XML[] keys = tracks.getOrDefault(track, new XML[0]);
		int k = keys.length - 1;
		while (k >= 0 && keys[k].getInt("row") > row) {
			k--;
		}
		if (k < 0) {
			return 0;
		}
		double value = keys[k].getDouble("value");
		if (k == keys.length - 1) {
			return value;
		}
		double t = (row - keys[k].getInt("row")) / (keys[k + 1].getInt("row") - keys[k].getInt("row"));
		switch (keys[k].getInt("interpolation")) {
		case 0: // step
			return value;
		case 2: // smooth
			t = t * t * (3 - 2 * t);
			break;
		case 3: // ramp
			t = t * t;
			break;
		}
		return value + (keys[k + 1].getDouble("value") - value) * t;
	}
}
