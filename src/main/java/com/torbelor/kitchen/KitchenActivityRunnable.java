/*
 * Holds a KitchenActivity, two ints, a JSONObject and a flag from construction so that a static
 * KitchenActivity method can be queued and run later with them.
 */
package com.torbelor.kitchen;

import org.json.JSONObject;

public final class KitchenActivityRunnable implements Runnable {
    public final /* synthetic */ KitchenActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ JSONObject f$3;
    public final /* synthetic */ boolean f$4;

    public /* synthetic */ KitchenActivityRunnable(KitchenActivity kitchenActivity, int i, int i2, JSONObject jSONObject, boolean z) {
        this.f$0 = kitchenActivity;
        this.f$1 = i;
        this.f$2 = i2;
        this.f$3 = jSONObject;
        this.f$4 = z;
    }

    @Override
    public final void run() {
        // Passes the five stored values in constructor order, on whichever thread calls run().
        KitchenActivity.$r8$lambda$uue3SJbHDRurHFR_GClNlKqgFbg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
