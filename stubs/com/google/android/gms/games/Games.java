/*
 * Stand-in for Google Play Games services' Games entry point (not served): Games.Achievements
 * keeps the achievements unlocked through a connected client, and gives the intent of the
 * achievements window.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Games {
    public static final AchievementsStandIn Achievements = new AchievementsStandIn();

    public static final class AchievementsStandIn {
        public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

        private final Set<String> unlocked = new LinkedHashSet<>();

        public synchronized void unlock(GoogleApiClient apiClient, String id) {
            if (!apiClient.isConnected())
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            unlocked.add(id);
        }

        public Intent getAchievementsIntent(GoogleApiClient apiClient) {
            if (!apiClient.isConnected())
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            return new Intent(ACTION_SHOW_ACHIEVEMENTS);
        }

        public synchronized Set<String> getUnlocked() {
            return new LinkedHashSet<>(unlocked);
        }
    }

    private Games() {
    }
}
