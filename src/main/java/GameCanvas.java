/*
 * Runs the game's display loop. A background thread repaints about every 50 ms (10 ms in fast
 * mode), and each paint branches on GameState.mode and, in menu mode, on screenState. At startup
 * screenState goes from 0 (logo) to -1 (sound prompt) to 1 (blinking title) to 2 (menu, driven by
 * the GameMenu scene). Key presses move through these states and, after that, go to the menu or
 * the race input. Images are loaded and dropped per stage, with System.gc() between them.
 * loadState hands a short input pause between the paint path and the run thread, and a pending
 * load becomes a level start shown with a progress bar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
		
	/**
	 * Set by the constructor so other classes can reach the canvas.
	 */
	public static GameCanvas instance;

	/**
	 * 2 after the title is dismissed, set to 1 by the next menu paint, and back to 0 by run after
	 * a 500 ms pause; the menu scene updates only at 0.
	 */
	public int loadState = 0;
	/**
	 * When set, the next loading frame draws the loading box and text instead of starting the
	 * level.
	 */
	public boolean progressPending;
	public int progressY;
	public PauseMenu screen;
	public KeyInput gameScreen;
	public Loader loader;
	public GameMenu scene;
	public long lastTickTime = 0L;
	public int scaledFps = 0;
	public int fps = 0;
	public int frameCount = 0;
	public boolean debugMode = false;
	public SoundPlayer music = new SoundPlayer();
	public boolean running;
	public boolean blinkOn;
	public boolean musicStarted;
	public Image mainImage;
	public Image keyImage;
	public Image digitImage;
	/**
	 * Shared by every hasIntervalElapsed caller, so the logo timeout and the title blink both
	 * restart it.
	 */
	public long lastActionTime;
	private Graphics graphics;
	/**
	 * The row and column of a match pick both the glyph cell in mainImage and its width in
	 * charWidths; characters not found here draw nothing.
	 */
	public char alphabet[][] = { { 1072, 1073, 1074, 1075, 1076, 1077, 1105, 1078, 1079, 1080, 1081 }, { 1082, 1083, 1084, 1085, 1086, 1087, 1088, 1089, 1090, 1091, 1092 }, { 1093, 1094, 1095, 1096, 1097, 1098, 1099, 1100, 1101, 1102, 1103 }};
	public int charWidths[][];
	public static boolean fastMode = false;
	public int screenState;

	public GameCanvas() {
		instance = this;
		this.lastActionTime = System.currentTimeMillis();
		this.charWidths = new int[][] { { 7, 7, 7, 7, 9, 7, 7, 11, 7, 7, 7 }, { 7, 7, 10, 7, 7, 7, 7, 7, 8, 7, 10 }, { 7, 8, 7, 10, 11, 8, 10, 7, 7, 10, 7 } };
		new GameState();
		this.scene = new GameMenu();
		this.scene.init();
		this.screenState = 0;

		try {
			this.mainImage = Image.createImage("/images/logo.png");
			this.digitImage = Image.createImage("/images/cifri.png");
			this.keyImage = Image.createImage("/images/data/image/klavisha.png");
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void startThread() {
		this.running = true;
		this.musicStarted = false;
		this.blinkOn = true;
		new Thread(this).start();
	}

	public final void run() {
		while (this.running) {
			// drawFrame sets this one frame after the title is dismissed; the sleep lets that key
			// settle before keys are reset and menu updates resume.
			if (this.loadState == 1) {
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				this.scene.resetKeys();
				this.loadState = 0;
			}

			this.repaint();

			try {
				Thread.sleep(fastMode ? 10 : 50);
			} catch (Exception e) {
			}
		}

	}

	public final void paint(Graphics graphics) {
		this.graphics = graphics;
		this.drawFrame();
	}

	public final void keyPressed(int keyCode) {
		// Screens from state 2 on forward keys by mode; on the logo (state 0) keys are ignored.
		if (this.screenState != 0 && this.screenState != 1 && this.screenState != -1) {
			if (GameState.mode == 0) {
				this.scene.onKeyPressed(keyCode);
			} else {
				if (GameState.mode == 1) {
					gameScreen.keyPressed(keyCode);
				}

			}
		} else if (screenState == -1) {
			// Either choice writes both settings slots and vibration, then moves to the title;
			// other keys leave the prompt up.
			if (keyCode == -6) {
				GameState.soundOn = true;
				this.music.loadTrack("/images/data/" + GameState.songNames[0] + ".mid");
				AppState.settings[0] = 1;
				AppState.settings[1] = 1;
				GameState.vibration = true;
				showTitle();
			} else if (keyCode == -7) {
				GameState.soundOn = false;
				AppState.settings[0] = 0;
				AppState.settings[1] = 0;
				GameState.vibration = false;
				showTitle();
			}

		} else {
			if (this.screenState == 1) {
				this.screenState = 2;
				// The title images are dropped here, so state 1 cannot be drawn again unless
				// showTitle reloads them.
				this.keyImage = null;
				this.mainImage = null;
				this.scene.resetKeys();
				this.loadState = 2;
				System.gc();
			}

		}
	}

	public final void keyReleased(int keyCode) {
		try {
			// Exceptions are swallowed, so a release in mode 1 while gameScreen is still null does
			// nothing.
			if (GameState.mode == 0) {
				this.scene.onKeyReleased(keyCode);
				return;
			}

			if (GameState.mode == 1) {
				this.gameScreen.keyReleased(keyCode);
				return;
			}
		} catch (Exception e) {
		}

	}

	private void showSoundPrompt() {
		this.mainImage = null;
		System.gc();

		try {
			this.mainImage = Image.createImage("/images/alfavit.png");
		} catch (Exception e) {
		}

		// Called only from drawFrame's logo branch, once 3 s have passed since construction.
		this.screenState = -1;
	}

	public final void showTitle() {
		this.mainImage = null;
		// digitImage is used only by the sound prompt, which is not shown again after this.
		this.digitImage = null;
		System.gc();

		try {
			this.mainImage = Image.createImage("/images/lrc.png");
		} catch (Exception e) {
		}

		this.screenState = 1;
	}

	public final boolean hasIntervalElapsed(long millis) {
		// The test is strictly greater than; on success the timer restarts, so the next call waits
		// a full interval again.
		if (System.currentTimeMillis() - this.lastActionTime > millis) {
			this.lastActionTime = System.currentTimeMillis();
			return true;
		} else {
			return false;
		}
	}

	private boolean hasTickElapsed(long millis) {
		// Uses >= and its own timestamp, so the once-per-second fps sample does not reset the
		// shared action timer.
		if (System.currentTimeMillis() - this.lastTickTime >= millis) {
			this.lastTickTime = System.currentTimeMillis();
			return true;
		} else {
			return false;
		}
	}

	// Draws text glyph by glyph from the alphabet sheet in mainImage (11x12 cells)
	private void drawText(Graphics g, String s, int x, int y) {
		// Each glyph advances by its width plus 1 pixel, and a space adds 7.
		int offset = 0;

		for (int i = 0; i < s.length(); ++i) {
			for (int row = 0; row < this.alphabet.length; ++row) {
				for (int col = 0; col < this.alphabet[row].length; ++col) {
					if (s.charAt(i) == this.alphabet[row][col]) {
						g.setClip(x + offset, y, this.charWidths[row][col], 12);
						// Shifts the sheet so that cell (row, col) lands inside the clip; for
						// example, row 1, col 3 at x=34, y=98 draws the sheet at (1, 86).
						g.drawImage(this.mainImage, offset + x - col * 11, y - row * 12, 0);
						offset += this.charWidths[row][col] + 1;
					}
				}
			}

			if (s.charAt(i) == ' ') {
				offset += 7;
			}
		}

		// Restores the full-screen clip that the following drawing expects.
		g.setClip(0, 0, 176, 208);
	}

	private void drawFrame() {
		// The clip is reset every frame because drawText and the progress bar narrow it.
		this.graphics.setClip(0, 0, 176, 208);
		if (this.debugMode) {
			this.graphics.setColor(16711680);
			this.graphics.fillRect(0, 0, 100, 100);
		}

		if (GameState.mode == 0) {
			if (this.screenState == 0) {
				this.graphics.drawImage(this.mainImage, 0, 0, 0);
				if (this.hasIntervalElapsed(3000L) && this.screenState == 0) {
					this.showSoundPrompt();
				}
			} else if (this.screenState == -1) {
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 176, 208);
				this.drawText(this.graphics, "включить звук", 34, 98);
				// Shows one 11x12 cell of digitImage just right of the prompt text.
				this.graphics.setClip(134, 98, 11, 12);
				this.graphics.drawImage(this.digitImage, 79, 86, 0);
				this.graphics.setClip(0, 0, 176, 208);
				this.drawText(this.graphics, "да", 2, 196);
				// Right-aligns the three-glyph word: widths 7+7+8=22 plus two 1-pixel gaps make
				// 24, so x = 176-22-4 = 150 and the word ends at 174.
				this.drawText(this.graphics, "нет", 176 - this.charWidths[1][3] - this.charWidths[0][5] - this.charWidths[1][8] - 2 - 2, 196);
			} else if (this.screenState == 1) {
				if (this.mainImage != null) {
					this.graphics.drawImage(this.mainImage, 0, 0, 0);
				}

				if (this.hasIntervalElapsed(400L)) {
					this.blinkOn = !this.blinkOn;
				}

				if (this.blinkOn) {
					this.graphics.drawImage(this.keyImage, (176 - this.keyImage.getWidth()) / 2, 183, 0);
				}

				try {
					// musicStarted is cleared by startThread, so resume is called once per thread
					// start.
					if (!this.musicStarted && GameState.soundOn) {
						this.music.resume();
						this.musicStarted = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (GameState.restartRequested) {
					GameState.endLevel();
					System.gc();
				}

				// A nonzero loadState means input is paused, so the scene can still be painted but
				// is not updated.
				if (this.loadState == 0) {
					this.scene.update();
				}

				// The scene is painted only when it flags a need, so an unchanged menu does no
				// drawing.
				if (this.scene.needsRedraw || this.scene.repaintPending) {
					this.scene.paint(this.graphics);
				}

				// Hands the pause to run, which sleeps and then clears it.
				if (this.loadState == 2) {
					this.loadState = 1;
				}

				if (GameState.loading) {
					// Takes two frames: this one draws the loading box and text, and the next
					// starts the level, so the box stays visible during the blocking load.
					if (this.progressPending) {
						this.graphics.setColor(16777215);
						this.graphics.fillRect(31, this.progressY, 113, 12);
						this.scene.drawTextAligned(this.scene.texts[29][0], 0, 68, this.progressY + 5, this.graphics, 3);
						this.progressPending = false;
					} else {
						GameState.loadProgress = 0;
						if (GameState.mode == 0 && GameState.loading) {
							// Mode is -1 while startLevel builds the race; it sets 1 itself.
							GameState.mode = -1;
							GameState.startLevel();
							System.gc();
							GameState.mode = 1;
						}

						GameState.loadProgress += 5;
					}
				}
			}
		} else if (GameState.mode == 1) {
			this.screen.render(this.graphics, this.gameScreen);
		} else if (GameState.mode == -1) {
			// Loading progress bar
			this.graphics.setClip(31, this.progressY, 113, 12);
			this.graphics.setColor(16777215);
			this.graphics.fillRect(31, this.progressY, 113, 12);
			this.graphics.setColor(128, 128, 128);

			// Draws one 5-pixel bar on a 6-pixel pitch for every 5 progress points; at 50, ten
			// bars cover x 34 to 93.
			for (int bar = 0; bar < GameState.loadProgress / 5; ++bar) {
				this.graphics.fillRect(34 + bar * 6, this.progressY + 1, 5, 10);
			}

			if (GameState.loadProgress == 100 && this.loader != null) {
				this.loader = null;
				System.gc();
			}

			this.graphics.setClip(0, 0, 176, 208);
		}

		// fps holds the number of frames counted in the last whole second.
		if (this.hasTickElapsed(1000L)) {
			this.fps = this.frameCount;
			this.frameCount = 0;
		}

		++this.frameCount;
	}
}
