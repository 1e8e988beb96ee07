/*
 * Tracks a step count, a current position and a description for one multi-step task. Each setter
 * ignores a value equal to the current one and notifies the listener only on a real change. clear
 * resets all values and drops the listener without notifying it.
 */
package com.caltanix.mosdk;

public class MOProgress {
    /**
     * changed follows every actual change to max, progress or description, and complete follows
     * each call to complete().
     */
    public interface Listener {
        void changed(MOProgress progress);
        void complete(MOProgress progress);
    }

    // =========================================================================
    // instance fields ...
    // =========================================================================
    private int max;
    private int progress;
    private String desc = "";

    private Listener listener;

    // =========================================================================
    // ctors / initializers ...
    // =========================================================================
    MOProgress() {
    }

    // =========================================================================
    // instance methods ...
    // =========================================================================
    public void setMax(int value) {
        // Negative values become 0, and an unchanged value sends no notification.
        if (value < 0) value = 0;
        if (value == this.max)
            return;

        this.max = value;

        if (null != this.listener) {
            this.listener.changed(this);
        }
    }

    public int getMax() {
        return this.max;
    }

    public void incrementMax(int diff) {
        // Non-positive differences are ignored, so the max never shrinks here.
        if (diff > 0) {
            this.setMax(this.getMax() + diff);
        }
    }

    public  void setProgress(int value) {
        // Values above max are clamped to it but negatives are not, so with max 1, setProgress(3)
        // stores 1.
        if (value > this.max) value = this.max;
        if (value == this.progress)
            return;

        this.progress = value;

        if (null != this.listener) {
            this.listener.changed(this);
        }
    }

    public int getProgress() {
        return this.progress;
    }

    public void incrementProgress(int diff) {
        if (diff > 0) {
            this.setProgress(this.getProgress() + diff);
        }
    }

    public void setDesc(String str) {
        // Null is stored as the empty string.
        if (null == str) str = "";
        if (str.equals(this.desc))
            return;

        this.desc = str;

        if (null != this.listener) {
            this.listener.changed(this);
        }
    }
    public String getDesc() {
        return this.desc;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return this.listener;
    }

    public boolean hasListener() {
        return null != this.listener;
    }

    public void clear() {
        this.max = 0;
        this.progress = 0;
        this.desc = "";
        this.listener = null;
    }

    public void complete() {
        // Moves progress to max, which notifies changed only if it moved, then notifies complete
        // even when it was already complete.
        this.setProgress(this.getMax());

        if (null != this.listener) {
            this.listener.complete(this);
        }
    }

    public boolean isComplete() {
        int max = this.max;

        // A max of 0 is never complete, even though progress is then also 0.
        return (max > 0) && (max == this.progress);
    }
}
