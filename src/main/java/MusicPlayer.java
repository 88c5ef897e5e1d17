/*
 * Holds one shared MIDP player for game music. play builds a player for a track index and prepares
 * it without starting it. resume starts that player, stop pauses it, and release frees it and
 * resets the track index to 0.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * This class is used for playing the music tracks of the game.
 */
public final class MusicPlayer {
    public static Player player;
    public static int currentTrack;
    private String[] trackPaths = new String[4];

    /**
     * This function loads the given track, looping it endlessly. Index 0 plays nothing.
     *
     * @param index the index of the sound to be played
     * @param loop  not used
     */
    public final void play(int index, int loop) {
        // The paths are filled on every call, and slot 0 is never filled.
        trackPaths[1] = "/Data_Music/7s_BackGround.mid";
        trackPaths[2] = "/Data_Music/7s_GameSound.amr";
        trackPaths[3] = "/Data_Music/7s_Crowds.amr";

        if (index == 0) {
            return;
        }

        // The previous player is freed and closed before the next one is created, so only one
        // track holds audio resources at a time.
        if (player != null) {
            player.deallocate();
            player.close();
            player = null;
        }

        try {
            InputStream is = getClass().getResourceAsStream(trackPaths[index]);
            currentTrack = index;

            if (trackPaths[index].endsWith("mid")) {
                player = null;
                player = Manager.createPlayer(is, "audio/MIDI");

                player.setLoopCount(-1);
            } else if (trackPaths[index].endsWith("amr")) {
                player = null;
                player = Manager.createPlayer(is, "audio/amr");

                player.setLoopCount(-1);
            }

            // Realizing and prefetching only prepare playback; the track is heard only after
            // resume calls start.
            player.realize();
            player.prefetch();
        }
        catch (Exception e) {
        }
    }

    public static void stop() {
        try {
            if (player != null) {
                // The player keeps its position, so a later start continues from here.
                player.stop();
            }
        }
        catch (Exception exp) {
        }
    }

    public static void resume() {
        try {
            if (player != null) {
                player.start();
            }
        }
        catch (Exception exp) {
        }
    }

    public static void release() {
        if (player != null) {
            try {
                player.deallocate();
                player.close();
                player = null;
                // 0 means no track is loaded, the same index that makes play do nothing.
                currentTrack = 0;
            }
            catch (Exception exp) {

            }
        }
    }
}
