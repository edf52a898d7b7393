import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The game's music: MIDI players made from resources, numbered in load order, one playing at a
 * time. Failures (no audio device, bad data) are only logged.
 */
public class SoundPlayer {
    public static int lastTrack = -1;
    private static Player[] players = new Player[0];
    private static boolean enabled;

    // Adds the player for "/" + name as the next track; a failed load leaves an empty track.
    public static void load(String name) {
        Player p = null;
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream(new StringBuffer().append('/').append(name).toString());
            p = Manager.createPlayer(in, "audio/midi");
            p.realize();
            p.prefetch();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("sound load failed: ").append(name).append(' ').append(e).toString());
        }
        Player[] grown = new Player[players.length + 1];
        System.arraycopy(players, 0, grown, 0, players.length);
        grown[players.length] = p;
        players = grown;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    // Stops the others and starts track; loops is the loop count, -1 for forever.
    public static void play(int track, int loops) {
        if (!enabled || track < 0 || track >= players.length) {
            return;
        }
        stop();
        lastTrack = track;
        Player p = players[track];
        if (p == null) {
            return;
        }
        try {
            p.setLoopCount(loops);
            p.start();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("sound play failed: ").append(track).append(' ').append(e).toString());
        }
    }

    public static void stop() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (MediaException e) {
                    System.out.println(new StringBuffer().append("sound stop failed: ").append(i).append(' ').append(e).toString());
                }
            }
        }
    }

    // The state of the last played track's player; Player.CLOSED when there is none.
    public static int getState() {
        if (lastTrack < 0 || lastTrack >= players.length || players[lastTrack] == null) {
            return Player.CLOSED;
        }
        return players[lastTrack].getState();
    }
}
