/*
 * Binds a KitchenActivity, a JSONArray, an int and two JSONObjects so that each click forwards
 * them, with the clicked View, to a static KitchenActivity method.
 */
package com.torbelor.kitchen;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KitchenActivityClickListener implements View.OnClickListener {
    public final /* synthetic */ KitchenActivity f$0;
    public final /* synthetic */ JSONArray f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ JSONObject f$3;
    public final /* synthetic */ JSONObject f$4;

    public /* synthetic */ KitchenActivityClickListener(KitchenActivity kitchenActivity, JSONArray jSONArray, int i, JSONObject jSONObject, JSONObject jSONObject2) {
        this.f$0 = kitchenActivity;
        this.f$1 = jSONArray;
        this.f$2 = i;
        this.f$3 = jSONObject;
        this.f$4 = jSONObject2;
    }

    @Override
    public final void onClick(View view) {
        // The values are fixed at construction, so every click passes the same references, with
        // the clicked view added as the last argument.
        KitchenActivity.$r8$lambda$5cmrW6xLr_Vp7tF18_Dlj4gZYrs(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
