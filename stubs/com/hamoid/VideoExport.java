/* Stand-in for the Video Export library (com.hamoid): hands the sketch window's frames to ffmpeg, found on the PATH. */
package com.hamoid;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import processing.core.PApplet;

public class VideoExport {
	PApplet applet;
	String movieFileName = "processing-movie.mp4";
	float frameRate = 30;
	int crf = 15;
	Process ffmpeg;
	OutputStream frames;
	byte[] buffer;

	public VideoExport(PApplet applet) {
		this.applet = applet;
	}

	/** 100 is the best video quality; there is no audio, so the bitrate is not used. */
	public void setQuality(int videoQuality, int audioBitrate) {
		crf = PApplet.round(PApplet.map(videoQuality, 100, 0, 0, 51)); // x264: 0 best, 51 worst
	}

	public void setFrameRate(float fps) {
		frameRate = fps;
	}

	public void setMovieFileName(String name) {
		movieFileName = applet.savePath(name);
	}

	public void startMovie() {
		int w = applet.pixelWidth, h = applet.pixelHeight;
		buffer = new byte[w * h * 3];
		try {
			ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "rawvideo", "-pix_fmt", "rgb24",
					"-s", w + "x" + h, "-r", "" + frameRate, "-i", "-", "-an", "-c:v", "libx264", "-crf", "" + crf,
					"-pix_fmt", "yuv420p", movieFileName).inheritIO().redirectInput(ProcessBuilder.Redirect.PIPE).start();
			frames = new BufferedOutputStream(ffmpeg.getOutputStream());
		} catch (IOException e) {
			System.err.println("Cannot start ffmpeg: " + e.getMessage());
		}
	}

	/** Sends the sketch window's current pixels as one frame. */
	public void saveFrame() {
		if (frames == null) return;
		applet.loadPixels();
		for (int i = 0; i < buffer.length / 3; i++) {
			int c = applet.pixels[i];
			buffer[3 * i] = (byte) (c >> 16);
			buffer[3 * i + 1] = (byte) (c >> 8);
			buffer[3 * i + 2] = (byte) c;
		}
		try {
			frames.write(buffer);
		} catch (IOException e) {
			System.err.println("ffmpeg stopped: " + e.getMessage());
			frames = null;
		}
	}

	/** Closes the stream and waits until ffmpeg has finished the file. */
	public void endMovie() {
		if (frames == null) return;
		try {
			frames.close();
			ffmpeg.waitFor();
		} catch (IOException | InterruptedException e) {
			System.err.println("Cannot finish " + movieFileName + ": " + e.getMessage());
		}
		frames = null;
	}
}
