/*
 * Bundles a KitchenActivity, two ints, a JSONObject and a boolean into a Runnable, so running it
 * later forwards exactly these captured values to a static KitchenActivity method.
 */
package com.torbelor.kitchen;

import org.json.JSONObject;

public final class KitchenActivityAction implements Runnable {
    public final KitchenActivity f$0;
    public final int f$1;
    public final int f$2;
    public final JSONObject f$3;
    public final boolean f$4;

    public /* synthetic */ KitchenActivityAction(KitchenActivity kitchenActivity, int i, int i2, JSONObject jSONObject, boolean z) {
        this.f$0 = kitchenActivity;
        this.f$1 = i;
        this.f$2 = i2;
        this.f$3 = jSONObject;
        this.f$4 = z;
    }

    @Override
    public final void run() {
        // Arguments are passed in the same order the constructor received them.
        KitchenActivity.$r8$lambda$W3S_2FBe1ZM1r0QYjvt5DiGbhWU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
