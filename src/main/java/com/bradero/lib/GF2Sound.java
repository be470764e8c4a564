package com.bradero.lib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sound effects on a SoundPool. A path is an asset path, or a file path when it starts with '/';
 * each is loaded once and can play on several streams at a time.
 */
public class GF2Sound {

    private static final String TAG = "GF2Sound";
    private static final int MAX_STREAMS = 5;
    private static final int INVALID_ID = 0;

    private final Context m_context;
    private final SoundPool m_soundPool;
    private final HashMap<String, Integer> m_soundIds = new HashMap<>();
    private final HashMap<String, ArrayList<Integer>> m_streamIds = new HashMap<>();
    private float m_volume = 1.0f;

    public GF2Sound(Context context)
    {
        m_context = context;
        m_soundPool = new SoundPool.Builder()
            .setMaxStreams(MAX_STREAMS)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
            .build();
    }

    /**
     * Loads the effect once.
     * @return the sound id, or 0 when it cannot be loaded
     */
    public int preloadEffect(String path)
    {
        Integer soundId = m_soundIds.get(path);
        if (soundId != null)
            return soundId;

        try {
            if (path.startsWith("/"))
                soundId = m_soundPool.load(path, 1);
            else
                soundId = m_soundPool.load(m_context.getAssets().openFd(path), 1);
        } catch (Exception e) {
            Log.e(TAG, "cannot load effect: " + path, e);
            return INVALID_ID;
        }
        m_soundIds.put(path, soundId);
        return soundId;
    }

    /**
     * @param loop 0 plays once, any other value loops until the stream is stopped
     * @return the stream id, or 0 when the effect cannot play
     */
    public int playEffect(String path, int loop)
    {
        int soundId = preloadEffect(path);
        if (soundId == INVALID_ID)
            return INVALID_ID;

        int streamId = m_soundPool.play(soundId, m_volume, m_volume, 1, loop != 0 ? -1 : 0, 1.0f);
        if (streamId != INVALID_ID) {
            if (!m_streamIds.containsKey(path))
                m_streamIds.put(path, new ArrayList<Integer>());
            m_streamIds.get(path).add(streamId);
        }
        return streamId;
    }

    public void stopEffect(int streamId)
    {
        m_soundPool.stop(streamId);
        for (ArrayList<Integer> streams : m_streamIds.values())
            streams.remove(Integer.valueOf(streamId));
    }

    public void pauseEffect(int streamId)
    {
        m_soundPool.pause(streamId);
    }

    public void resumeEffect(int streamId)
    {
        m_soundPool.resume(streamId);
    }

    public float getEffectsVolume()
    {
        return m_volume;
    }

    public void setEffectsVolume(float volume)
    {
        m_volume = Math.max(0.0f, Math.min(1.0f, volume));
        for (ArrayList<Integer> streams : m_streamIds.values())
            for (int streamId : streams)
                m_soundPool.setVolume(streamId, m_volume, m_volume);
    }

    public void unloadEffect(String path)
    {
        ArrayList<Integer> streams = m_streamIds.remove(path);
        if (streams != null)
            for (int streamId : streams)
                m_soundPool.stop(streamId);

        Integer soundId = m_soundIds.remove(path);
        if (soundId != null)
            m_soundPool.unload(soundId);
    }

    public void stopAllEffects()
    {
        for (ArrayList<Integer> streams : m_streamIds.values())
            for (int streamId : streams)
                m_soundPool.stop(streamId);
        m_streamIds.clear();
    }

    public void pauseAllEffects()
    {
        m_soundPool.autoPause();
    }

    public void resumeAllEffects()
    {
        m_soundPool.autoResume();
    }

    /**
     * Releases the pool and forgets every effect.
     */
    public void end()
    {
        m_soundPool.release();
        m_soundIds.clear();
        m_streamIds.clear();
    }
}
