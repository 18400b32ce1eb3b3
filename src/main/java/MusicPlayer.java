/*
 * Plays one MIDI track, /ff.mid, through a single MMAPI Player kept in players[0]. loadTrack must
 * run before play. stop closes the player and then calls loadTrack again, so the next play starts
 * from a fresh player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer
{


    public static Player[] players = new Player[1];

    public static InputStream midiStream;

    public static void loadTrack() {
        Class midletClass = MainMidlet.midlet.getClass();

        try {
            midiStream = midletClass.getResourceAsStream("/ff.mid");
            players[0] = Manager.createPlayer(midiStream ,"audio/midi");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void play(int index) {
        try {
            players[index].start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public static void stop(int index) {
        try {
            players[index].stop();
            players[index].deallocate();
            players[index].close();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        
        // Reloading here keeps players[0] ready for the next play call.
        loadTrack();
    }


}
