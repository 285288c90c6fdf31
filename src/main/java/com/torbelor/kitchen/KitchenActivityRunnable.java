/*
 * Holds a KitchenActivity, two ints, a JSONObject and a flag from construction so that a static
 * KitchenActivity method can be queued and run later with them.
 */
package com.torbelor.kitchen;

import org.json.JSONObject;

public final class KitchenActivityRunnable implements Runnable {
    public final KitchenActivity activity;
    public final int epoch;
    public final int targetId;
    public final JSONObject update;
    public final boolean replaceQueue;

    public KitchenActivityRunnable(KitchenActivity activity, int epoch, int targetId, JSONObject update, boolean replaceQueue) {
        this.activity = activity;
        this.epoch = epoch;
        this.targetId = targetId;
        this.update = update;
        this.replaceQueue = replaceQueue;
    }

    @Override
    public final void run() {
        // Passes the five stored values in constructor order, on whichever thread calls run().
        KitchenActivity.applyStreamUpdate(this.activity, this.epoch, this.targetId, this.update, this.replaceQueue);
    }
}
