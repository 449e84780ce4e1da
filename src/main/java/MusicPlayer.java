/*
 * Keeps a list of MIDI resource names and plays at most one of them at a time through an MMAPI
 * Player. play closes the current player first, and the stored volume and mute flag carry over to
 * each new player. Any failure while creating or starting a player leaves the game silent.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// The music: MIDI resources played through MMAPI. Where the phone cannot play them, it stays silent.
public final class MusicPlayer
{
    private final String[] tracks;
    private int trackCount = 0;
    private Player player = null;
    private int volume = 100;
    private boolean muted = false;

    public MusicPlayer(int size)
    {
        tracks = new String[size];
    }

    public int loadTrack(String name)
    {
        // Names are kept in load order, and the returned index is what play takes; loading more
        // names than size throws.
        tracks[trackCount] = name;
        return trackCount++;
    }

    // Plays a track, looping when once is 0, once when it is 1.
    public void play(int index, int once)
    {
        // Closing first means a failed or muted play also stops the old track.
        stop();
        if (muted || index < 0 || index >= trackCount)
        {
            return;
        }

        InputStream in = null;
        try
        {
            in = MusicPlayer.class.getResourceAsStream(tracks[index]);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            // A loop count of -1 loops forever; any value of once other than 1 loops.
            player.setLoopCount(once == 1 ? 1 : -1);
            setVolume(volume);
            player.start();
        }
        catch (Throwable e)
        {
            stop();
            try
            {
                in.close();
            }
            catch (Throwable x)
            {
            }
        }
    }

    public void stop()
    {
        if (player != null)
        {
            try
            {
                player.close();
            }
            catch (Throwable e)
            {
            }
            player = null;
        }
    }

    public void setVolume(int level)
    {
        // The level is stored even with no player, so the next play applies it.
        volume = level;
        if (player != null)
        {
            try
            {
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
            }
            catch (Throwable e)
            {
            }
        }
    }

    public void setMuted(boolean on)
    {
        muted = on;
        // Unmuting does not restart the music; only the next play does.
        if (on)
        {
            stop();
        }
    }
}
