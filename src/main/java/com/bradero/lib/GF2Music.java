/*
 * Plays one background track through a single MediaPlayer. preload builds a prepared player for a
 * path, play reuses it and restarts it from the start, and stop, pause and resume act on that
 * player, with m_paused telling a paused track from a stopped one. The clamped volume is kept
 * apart from the player, so it carries over to the next loaded track.
 */
package com.bradero.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Background music on a MediaPlayer. A path is an asset path, or a file path when it starts
 * with '/'. One piece is loaded at a time: playing another path replaces it.
 */
public class GF2Music {

    private static final String TAG = "GF2Music";

    private final Context m_context;
    private MediaPlayer m_player = null;
    private String m_currentPath = null;
    private boolean m_paused = false;
    private float m_volume = 1.0f;

    public GF2Music(Context context)
    {
        m_context = context;
    }

    public void preloadBackgroundMusic(String path)
    {
        // Reuses the loaded player, so playing the same path again restarts it instead of
        // reloading it.
        if (path.equals(m_currentPath))
            return;

        // Releases the old track first; if loading then fails, both player and path stay null.
        end();
        m_player = createPlayer(path);
        if (m_player != null)
            m_currentPath = path;
    }

    public void playBackgroundMusic(String path, boolean loop)
    {
        preloadBackgroundMusic(path);
        if (m_player == null)
            return;

        m_player.setLooping(loop);
        // Rewinds so that a play always starts from the beginning, even after a pause.
        m_player.seekTo(0);
        m_player.start();
        m_paused = false;
    }

    /**
     * Stops and rewinds; the player stays prepared, so that the next play starts at once.
     */
    public void stopBackgroundMusic()
    {
        // A paused track counts too, so stop after pause still rewinds it.
        if (m_player != null && (m_player.isPlaying() || m_paused)) {
            m_player.pause();
            m_player.seekTo(0);
        }
        // Cleared so that a resume after stop does not restart the track.
        m_paused = false;
    }

    public void pauseBackgroundMusic()
    {
        if (m_player != null && m_player.isPlaying()) {
            m_player.pause();
            m_paused = true;
        }
    }

    public void resumeBackgroundMusic()
    {
        // Only a paused track resumes; a stopped one waits for the next play.
        if (m_player != null && m_paused) {
            m_player.start();
            m_paused = false;
        }
    }

    public void rewindBackgroundMusic()
    {
        // Replays the current path from the start and keeps its looping setting.
        if (m_player != null)
            playBackgroundMusic(m_currentPath, m_player.isLooping());
    }

    public boolean isBackgroundMusicPlaying()
    {
        return m_player != null && m_player.isPlaying();
    }

    public float getBackgroundVolume()
    {
        return m_volume;
    }

    public void setBackgroundVolume(float volume)
    {
        // Clamped to 0 through 1: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        m_volume = Math.max(0.0f, Math.min(1.0f, volume));
        if (m_player != null)
            m_player.setVolume(m_volume, m_volume);
    }

    /**
     * Releases the player; a later play loads its path again.
     */
    public void end()
    {
        if (m_player != null)
            m_player.release();
        m_player = null;
        m_currentPath = null;
        m_paused = false;
    }

    private MediaPlayer createPlayer(String path)
    {
        MediaPlayer player = new MediaPlayer();
        try {
            // A leading slash means a file path; anything else is read from the assets.
            if (path.startsWith("/")) {
                player.setDataSource(path);
            } else {
                AssetFileDescriptor descriptor = m_context.getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player has taken its data source by now, so the descriptor can be closed.
                descriptor.close();
            }
            player.prepare();
            // Applies the kept volume, so a new track starts at the level set earlier.
            player.setVolume(m_volume, m_volume);
            return player;
        } catch (Exception e) {
            Log.e(TAG, "cannot load background music: " + path, e);
            // Frees the half-built player so that a failed load holds no resources.
            player.release();
            return null;
        }
    }
}
