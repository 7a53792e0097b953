/*
 * Plays looping MIDI music from a single Player loaded from application resources, following
 * GameState.soundOn and the musicStarted flag on GameCanvas.instance. loadTrack prepares a track
 * without starting it, resume starts it once, and playTrack and setMusic replace the current track
 * or stop it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    public Player player;

    // Запуск музыки
    public final void resume() {
        try {
            // musicStarted keeps a running player from being started again; setMusic clears it
            // when sound is switched off.
            if ((!GameCanvas.instance.musicStarted) && GameState.soundOn) {
                this.player.start();
                GameCanvas.instance.musicStarted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Изменение музыки
    public final void playTrack(String path) {

        if (GameState.soundOn) {
            try {
                player.stop();
                player.close();
                player = Manager.createPlayer(MainClass.instance.getClass().getResourceAsStream(path), "audio/midi");
                // A loop count of -1 repeats the track indefinitely.
                player.setLoopCount(-1);
                player.start();
                System.gc();
            } catch (Exception e) {
            }
        } else
            player = null;
    }

    public final void loadTrack(String path) {
        try {
            player = Manager.createPlayer(MainClass.instance.getClass().getResourceAsStream(path), "audio/midi");
            player.setLoopCount(-1);
        } catch (Exception e) {
        }
    }

    public final void vibrate(int time) {
        MainClass.instance.display.vibrate(time); // Делаем вибрацию
    }

    // Вкл/Выкл проигрывания звуков
    public final void setMusic(String path) {
        try {
            if (GameState.soundOn) {
                if (this.player != null) {
                    this.player.close();
                }
                try {
                    this.player = Manager.createPlayer(MainClass.instance.getClass().getResourceAsStream(path), "audio/midi");
                    this.player.setLoopCount(-1);
                } catch (Exception e) {
                }
                // Runs outside the inner try, so a failed player creation reaches the outer catch.
                this.player.start();
                GameCanvas.instance.musicStarted = true;
                System.gc();
            } else {
                // Switching off stops and releases the player and clears musicStarted, so resume
                // can start music again later.
                this.player.stop();
                this.player.close();
                this.player = null;
                GameCanvas.instance.musicStarted = false;
                System.gc();
            }

        } catch (Exception e) {
        }
    }
}
