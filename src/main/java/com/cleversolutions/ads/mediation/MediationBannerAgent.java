/*
 * Adds banner behaviour to an agent. The requested size comes from the manager, and
 * findClosestSize picks and records a fixed size that fits. A refresh timer requests the ad again
 * while it is visible, refreshable and not paused. Every change to those flags restarts the timer,
 * and a generation counter makes refreshes scheduled earlier do nothing.
 */
package com.cleversolutions.ads.mediation;

import android.graphics.Point;
import android.view.View;

import com.cleversolutions.ads.AdSize;
import com.cleversolutions.basement.CASHandler;

import kotlin.Unit;

/**
 * A banner agent. While it is shown, refreshable and not paused, it is requested again every
 * `bannerRefreshInterval` seconds.
 */
public abstract class MediationBannerAgent extends MediationAgent {
    private final int loadingMode;
    private boolean refreshable;
    private boolean refreshPaused;
    private boolean visible;
    /**
     * Generation counter: each restart increments it, and a scheduled refresh runs requestAd only
     * if the counter still holds the value it captured.
     */
    private int refreshTimer;
    private AdSize loadedSize = AdSize.BANNER;
    /**
     * Stays -1 until a size fits; a failed search keeps the previous index and loaded size.
     */
    private int loadedSizeIndex = -1;

    public MediationBannerAgent() {
        this(true, 2);
    }

    public MediationBannerAgent(boolean refreshable, int loadingMode) {
        this.refreshable = refreshable;
        this.loadingMode = loadingMode;
    }

    public abstract View getView();

    public AdSize getSize() {
        return getManager().getBannerSize();
    }

    public AdSize getLoadedSize() {
        return loadedSize;
    }

    public void setLoadedSize(AdSize size) {
        loadedSize = size;
    }

    public int getLoadedSizeIndex() {
        return loadedSizeIndex;
    }

    public boolean isOverpriced() {
        return false;
    }

    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
        restartRefreshTimer();
    }

    public void setRefreshTimerPause(boolean paused) {
        refreshPaused = paused;
        restartRefreshTimer();
    }

    @Override
    public void showAd() {
        visible = true;
        // visible is set before the base show, so the timer restart below schedules a refresh.
        super.showAd();
        restartRefreshTimer();
    }

    public void hideAd() {
        visible = false;
        restartRefreshTimer();
        View view = getView();
        // The view is read now and detached later on the main looper.
        CASHandler.main(0L, () -> {
            removeFromParent(view);
            return Unit.INSTANCE;
        });
    }

    /**
     * Picks the largest of [sizes] that fits inside [getSize], and keeps it as the loaded size.
     * Returns its index, or -1 when none fits.
     */
    public int findClosestSize(Point[] sizes) {
        AdSize size = getSize();
        int found = -1;
        for (int i = 0; i < sizes.length; i++) {
            Point p = sizes[i];
            // Fit is tested on width and height, and the larger area wins. For a 728x90 request,
            // 320x50 (16000) and 728x90 (65520) fit and 728x90 is chosen; 300x250 is too tall.
            // Equal areas keep the earlier entry.
            if (p.x <= size.getWidth() && p.y <= size.getHeight()
                    && (found < 0 || p.x * p.y > sizes[found].x * sizes[found].y))
                found = i;
        }
        if (found >= 0) {
            loadedSize = new AdSize(sizes[found].x, sizes[found].y, false);
            loadedSizeIndex = found;
        }
        return found;
    }

    private void restartRefreshTimer() {
        int timer = ++refreshTimer;
        // The counter is incremented even when nothing is scheduled, which voids any pending
        // refresh when the banner is hidden, made non-refreshable or paused.
        if (!visible || !refreshable || refreshPaused) return;
        // The interval is in seconds; the default of 30 schedules the refresh 30000 ms ahead.
        CASHandler.main(getAdSettings().getBannerRefreshInterval() * 1000L, () -> {
            if (timer == refreshTimer) requestAd();
            return Unit.INSTANCE;
        });
    }
}
