/*
 * Base class of every ad. It keeps a status string that moves from Not loaded through Loading to
 * Loaded or Failed, then to Shown and Closed. It also keeps an error message, an ignore flag and a
 * back-off deadline after failures, and forwards each event to its manager. Subclasses create and
 * destroy network objects in onRequestMainThread and onDestroyMainThread, which requestMainThread
 * and destroyMainThread post to the main looper. initManager must run before any method that
 * reaches the manager.
 */
package com.cleversolutions.ads.mediation;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.MediationManagerImpl;

import java.util.concurrent.FutureTask;

import kotlin.Unit;

/**
 * One ad of one network and type for one manager. Its reports go to the manager.
 */
public abstract class MediationAgent implements AdStatusHandler {
    private MediationManagerImpl manager;
    private AdType type = AdType.None;
    private String network = "";
    private String status = "Not loaded";
    private String error = "";
    private boolean ignored;
    /**
     * An elapsedRealtime deadline in milliseconds; it starts at 0, so a new agent is not waiting.
     */
    private long waitUntil;

    public final void initManager(MediationManagerImpl manager, AdType type, String network) {
        this.manager = manager;
        this.type = type;
        this.network = network;
    }

    protected final MediationManagerImpl getManager() {
        return manager;
    }

    public final ContextService getContextService() {
        return manager.getContextService();
    }

    public final AdsSettings getAdSettings() {
        return CAS.getSettings();
    }

    public final boolean isDemo() {
        return manager.isDemo();
    }

    @Override
    public AdType getAdType() {
        return type;
    }

    @Override
    public String getIdentifier() {
        return network;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public void toggleIgnoreMode() {
        ignored = !ignored;
    }

    public final boolean isIgnored() {
        return ignored;
    }

    /** True while the agent waits out its last failure. */
    public final boolean isWaiting() {
        return SystemClock.elapsedRealtime() < waitUntil;
    }

    /** A loaded ad not yet shown or closed. */
    @Override
    public boolean isAdCached() {
        return "Loaded".equals(status);
    }

    public boolean isAdReady() {
        // An ignored agent may still be cached, but it is excluded here, so the manager neither
        // counts it as ready nor picks it for a show.
        return isAdCached() && !ignored;
    }

    public boolean isAdReadyMainThread() {
        // Unlike isAdReady, this does not apply the ignore flag.
        return isAdCached();
    }

    public void requestAd() {
        status = "Loading";
    }

    public void showAd() {
        onAdShown();
    }

    public void disposeAd() {
        status = "Not loaded";
    }

    protected abstract void onRequestMainThread();

    public final void requestMainThread() {
        // A throw from the subclass becomes a load failure, which makes the manager move its
        // waterfall to the next agent instead of waiting.
        CASHandler.main(0L, () -> {
            try {
                onRequestMainThread();
            } catch (Throwable e) {
                onAdFailedToLoad(e.toString());
            }
            return Unit.INSTANCE;
        });
    }

    public final boolean checkAdReadyMainThread() {
        // On the main thread the check runs directly. Elsewhere it is posted, and the caller
        // blocks until the main looper runs it.
        if (Looper.myLooper() == Looper.getMainLooper()) return isAdReadyMainThread();
        FutureTask<Boolean> task = new FutureTask<>(this::isAdReadyMainThread);
        CASHandler.main(0L, () -> {
            task.run();
            return Unit.INSTANCE;
        });
        try {
            return task.get();
        } catch (Exception e) {
            // Interruption or an exception from the check reads as not ready.
            return false;
        }
    }

    public final void destroyMainThread(Object target) {
        // Null targets are skipped before anything is posted.
        if (target == null) return;
        CASHandler.main(0L, () -> {
            onDestroyMainThread(target);
            return Unit.INSTANCE;
        });
    }

    protected void onDestroyMainThread(Object target) {
        // Default destruction only detaches a view from its parent; subclasses call this and then
        // release their own network object.
        removeFromParent(target);
    }

    static void removeFromParent(Object target) {
        if (target instanceof View && ((View) target).getParent() instanceof ViewGroup)
            ((ViewGroup) ((View) target).getParent()).removeView((View) target);
    }

    public final Activity findActivity() {
        Activity activity = getContextService().getActivityOrNull();
        // Shows that need an activity fail here when the context service holds only the
        // application.
        if (activity == null) throw new IllegalStateException("No activity to show the ad");
        return activity;
    }

    public final String getMetaData(String key) {
        return getContextService().getMetaData(key);
    }

    public void onAdLoaded() {
        status = "Loaded";
        error = "";
        // Clears the last error; the manager ends the pending waterfall only if this agent is its
        // current step.
        manager.onAgentLoaded(this);
    }

    public final void onAdFailedToLoad(String message) {
        onAdFailedToLoad(message, 0f);
    }

    /** The agent is not requested again for [seconds]. */
    public final void onAdFailedToLoad(String message, float seconds) {
        status = "Failed";
        // A null message is stored as "Unknown".
        error = message == null ? "Unknown" : message;
        // For example, seconds 2.5 puts the deadline 2500 ms ahead. The plain overload passes 0,
        // so that agent is not held back from the next load.
        waitUntil = SystemClock.elapsedRealtime() + (long) (seconds * 1000);
        manager.onAgentFailed(this);
    }

    public void onAdShown() {
        // Shown is not Loaded, so isAdCached turns false and the same ad is not offered again.
        status = "Shown";
        manager.onAgentShown(this);
    }

    public void onAdClicked() {
        manager.onAgentClicked(this);
    }

    public void onAdCompleted() {
        manager.onAgentCompleted(this);
    }

    /** The ad is used up. */
    public void onAdClosed() {
        status = "Closed";
        manager.onAgentClosed(this);
    }

    public void showFailed(String message, long delayMillis) {
        // The report is posted to the main looper after delayMillis milliseconds.
        CASHandler.main(delayMillis, () -> {
            manager.onAgentShowFailed(this, message);
            return Unit.INSTANCE;
        });
    }
}
