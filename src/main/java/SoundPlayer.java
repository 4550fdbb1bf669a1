/*
 * Plays audio resources through Mobile Media API players kept in seven slots, saving a volume
 * control per slot; the constructor fills only slot 0, from resource 108 as MIDI. setTrack stores
 * a request as a 1-based track and a count, and repeated update calls carry it out, clearing
 * currentTrack once it is handled.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    boolean playbackEnabled = true;
    Player[] players = new Player[7];
    VolumeControl[] volumeControls = new VolumeControl[7];
    byte currentTrack;
    byte loopsLeft;

    public SoundPlayer() {
        players[0] = createPlayer(108, 0, 0);
    }

    Player createPlayer(int resourceNum, int mediaType, int slot) {
        Player player = null;
        String[] types =
        {
            "audio/midi", "audio/x-wav"
        };
        try {
            if (mediaType >= 0) {
                // The resource name is the number as text, such as "108", and mediaType 0 picks
                // MIDI, 1 WAV; a negative type, or a failing createPlayer, returns null.
                player = Manager.createPlayer(getClass().getResourceAsStream("" + resourceNum), types[mediaType]);
                player.prefetch();
                volumeControls[slot] = (VolumeControl) player.getControl("VolumeControl");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }

    void setTrack(int trackNum, int priority) {
        currentTrack = (byte) trackNum;
        loopsLeft = (byte) priority;
    }

    void startPlayer(int loopCount) {
        try {
            players[currentTrack - 1].start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -1 starts the track looping; a positive count ticks down while the player is not in the started state
    public void update() {
        if (currentTrack > 0 && playbackEnabled) {
            if (loopsLeft == -1) {
                // setLoopCount is not allowed on a started Player, so every player is stopped
                // before looping is set and the track started.
                stopAll();
                players[currentTrack - 1].setLoopCount(-1);
                startPlayer(1);
                currentTrack = 0;
            } else if (loopsLeft > 0 && players[currentTrack - 1] != null && players[currentTrack - 1].getState() != Player.STARTED) {
                --loopsLeft;
            } else if (loopsLeft == 0) {
                currentTrack = 0;
            }
        }
    }

    void resetState() {}

    void stopAll() {
        try {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
