/*
 * Stand-in for the phone's media system, which is a device: used by the tests and the window run
 * only, ahead of MicroEmulator on the classpath, and never in the game's jar. Its players play
 * nothing, but keep real states (realize, prefetch, start, stop, close, loop count), a volume
 * control, fail on a missing stream, and leave STARTED by themselves once a sound that is not set
 * to loop has run for its length (read from a WAV header, 0 for anything else).
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

public final class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException("stream is null");
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = stream.read(buffer)) > 0;) {
			data.write(buffer, 0, read);
		}

		return new StandInPlayer(data.toByteArray(), type);
	}

	private static final class StandInPlayer implements Player, VolumeControl {
		private final byte[] data;
		private final String type;
		private volatile int state = UNREALIZED;
		private int loopCount = 1;
		private int level = 100;
		private boolean muted;
		// Counts the starts, so a run that was stopped does not end a later one
		private int run;

		StandInPlayer(byte[] data, String type) {
			this.data = data;
			this.type = type;
		}

		public synchronized void realize() throws MediaException {
			this.checkOpen();
			if (this.state == UNREALIZED) {
				boolean wav = "audio/x-wav".equals(this.type);
				if (!this.startsWith(0, wav ? "RIFF" : "MThd") || wav && !this.startsWith(8, "WAVE")) {
					throw new MediaException("Not a " + this.type + " stream");
				}

				this.state = REALIZED;
			}
		}

		public synchronized void prefetch() throws MediaException {
			this.realize();
			if (this.state == REALIZED) {
				this.state = PREFETCHED;
			}
		}

		public synchronized void start() throws MediaException {
			this.prefetch();
			if (this.state == STARTED) {
				return;
			}

			this.state = STARTED;
			if (this.loopCount != -1) {
				final int thisRun = ++this.run;
				final long length = this.lengthMillis() * this.loopCount;
				new Thread() {
					public void run() {
						try {
							sleep(length);
						} catch (InterruptedException e) {
						}

						StandInPlayer.this.endOfMedia(thisRun);
					}
				}.start();
			}
		}

		private synchronized void endOfMedia(int endedRun) {
			if (this.state == STARTED && this.run == endedRun) {
				this.state = PREFETCHED;
			}
		}

		public synchronized void stop() throws MediaException {
			this.checkOpen();
			if (this.state == STARTED) {
				this.state = PREFETCHED;
				++this.run;
			}
		}

		public synchronized void deallocate() {
			this.checkOpen();
			if (this.state > REALIZED) {
				this.state = REALIZED;
				++this.run;
			}
		}

		public synchronized void close() {
			this.state = CLOSED;
			++this.run;
		}

		public synchronized void setLoopCount(int count) {
			this.checkOpen();
			if (this.state == STARTED) {
				throw new IllegalStateException("started");
			}

			if (count == 0) {
				throw new IllegalArgumentException("loop count 0");
			}

			this.loopCount = count;
		}

		public int getState() {
			return this.state;
		}

		/**
		 * Unlike MMAPI, which also throws IllegalStateException for an unrealized player here,
		 * this stub refuses only a closed one.
		 */
		public Control getControl(String name) {
			this.checkOpen();
			if ("VolumeControl".equals(name) || "javax.microedition.media.control.VolumeControl".equals(name)) {
				return this;
			}

			return null;
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public String getContentType() {
			return this.type;
		}

		/**
		 * Media time is always 0 in this stub and the requested time is ignored, while a real
		 * player seeks.
		 */
		public long setMediaTime(long time) {
			return 0;
		}

		public long getMediaTime() {
			return 0;
		}

		public long getDuration() {
			return this.lengthMillis() * 1000;
		}

		/**
		 * Listeners are never kept or told of events here, unlike a real player.
		 */
		public void addPlayerListener(PlayerListener listener) {
		}

		public void removePlayerListener(PlayerListener listener) {
		}

		public int setLevel(int newLevel) {
			this.level = Math.max(0, Math.min(100, newLevel));
			return this.level;
		}

		public int getLevel() {
			return this.level;
		}

		public void setMute(boolean mute) {
			this.muted = mute;
		}

		public boolean isMuted() {
			return this.muted;
		}

		private void checkOpen() {
			if (this.state == CLOSED) {
				throw new IllegalStateException("closed");
			}
		}

		private boolean startsWith(int offset, String tag) {
			for (int i = 0; i < tag.length(); ++i) {
				if (offset + i >= this.data.length || this.data[offset + i] != tag.charAt(i)) {
					return false;
				}
			}

			return true;
		}

		// A WAV sound lasts the size of its data chunk over its byte rate; anything else ends at once
		private long lengthMillis() {
			if (!this.startsWith(8, "WAVE") || this.data.length < 44) {
				return 0;
			}

			long byteRate = this.littleEndian(28);
			for (int chunk = 12; chunk + 8 <= this.data.length; chunk += 8 + (int) this.littleEndian(chunk + 4)) {
				if (this.startsWith(chunk, "data")) {
					return byteRate == 0 ? 0 : this.littleEndian(chunk + 4) * 1000 / byteRate;
				}
			}

			return 0;
		}

		private long littleEndian(int offset) {
			return (this.data[offset] & 0xffL) | (this.data[offset + 1] & 0xffL) << 8
					| (this.data[offset + 2] & 0xffL) << 16 | (this.data[offset + 3] & 0xffL) << 24;
		}
	}
}
