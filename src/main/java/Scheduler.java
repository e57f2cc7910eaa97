import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's sounds, soundIds[i] being the resource of sound i: one looping music track and
 * short effects. A sound that cannot be played is skipped. Without mixing, callers stop the music
 * before an effect and queue it back with playQueued.
 */
final class Scheduler {
    static int[] soundGroups;
    static long[] soundLengths;
    Vector pendingEvents = new Vector();
    Vector queue = new Vector();
    /** The effect players that may still be sounding. */
    Vector active = new Vector();
    boolean supportsMixing;
    boolean soundEnabled = true;
    int[] soundIds;
    int soundCount;
    int volume;
    private Player music;
    /** The music track to play while sound is on, -1 for none. */
    private int musicTrack = -1;

    /**
     * How long sound i lasts in ms, 0 when the lengths are not known.
     */
    static long delay(int sound) {
        return soundLengths == null ? 0L : soundLengths[sound];
    }

    private Player start(int sound, int loops) {
        if (!soundEnabled || soundIds == null || sound < 0 || sound >= soundCount) {
            return null;
        }
        try {
            Player player = Manager.createPlayer(Files.open(ResourceNames.getResourcePath(soundIds[sound])), "audio/mpeg");
            player.realize();
            player.setLoopCount(loops);
            applyVolume(player);
            player.start();
            return player;
        } catch (Throwable e) {
            return null;
        }
    }

    private void applyVolume(Player player) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
        } catch (Throwable e) {
        }
    }

    private static void close(Player player) {
        try {
            player.close();
        } catch (Throwable e) {
        }
    }

    public final void setVolume(int volume) {
        this.volume = volume;
        if (music != null) {
            applyVolume(music);
        }
        for (int i = 0; i < active.size(); i++) {
            applyVolume((Player) active.elementAt(i));
        }
    }

    /** Turns the sound on and brings the music back. */
    public final void volumeUp() {
        soundEnabled = true;
        resume();
    }

    /** Turns the sound off and stops every player. */
    public final void volumeDown() {
        pause();
        soundEnabled = false;
    }

    /** Stops the players and keeps the music track for resume. */
    public final void pause() {
        if (music != null) {
            close(music);
            music = null;
        }
        for (int i = 0; i < active.size(); i++) {
            close((Player) active.elementAt(i));
        }
        active.removeAllElements();
    }

    public final void resume() {
        if (music == null && musicTrack >= 0) {
            music = start(musicTrack, -1);
        }
    }

    public final void playTrack(int track, int unused) {
        stopMusic();
        musicTrack = track;
        music = start(track, -1);
    }

    public final void stopMusic() {
        musicTrack = -1;
        if (music != null) {
            close(music);
            music = null;
        }
    }

    /** Stops the music, the effects and any queued track. */
    public final void stop() {
        stopMusic();
        pause();
        pendingEvents.removeAllElements();
    }

    public final void release() {
        stop();
    }

    public final void playEffect(int sound) {
        Player player = start(sound, 1);
        if (player != null) {
            active.addElement(player);
        }
    }

    /** Starts track after ms milliseconds, through GameView's loop and dispatch. */
    public final void playQueued(long ms, int track) {
        pendingEvents.addElement(new PendingEvent(System.currentTimeMillis() + ms, track));
    }

    public final void dispatch(int track) {
        playTrack(track, 0);
    }

    public final void playGameOver() {
        playEffect(7);
    }

    public final void playLifeLost() {
        playEffect(16);
    }
}
