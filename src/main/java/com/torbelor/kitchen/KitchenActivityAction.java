/*
 * Bundles a KitchenActivity, two ints, a JSONObject and a boolean into a Runnable, so running it
 * later forwards exactly these captured values to a static KitchenActivity method.
 */
package com.torbelor.kitchen;

import org.json.JSONObject;

public final class KitchenActivityAction implements Runnable {
    public final KitchenActivity activity;
    public final int epoch;
    public final int targetId;
    public final JSONObject update;
    public final boolean replaceQueue;

    public KitchenActivityAction(KitchenActivity activity, int epoch, int targetId, JSONObject update, boolean replaceQueue) {
        this.activity = activity;
        this.epoch = epoch;
        this.targetId = targetId;
        this.update = update;
        this.replaceQueue = replaceQueue;
    }

    @Override
    public final void run() {
        // Arguments are passed in the same order the constructor received them.
        KitchenActivity.applyStreamUpdate(this.activity, this.epoch, this.targetId, this.update, this.replaceQueue);
    }
}
