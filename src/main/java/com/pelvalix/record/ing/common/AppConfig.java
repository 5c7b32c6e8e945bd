/*
 * Requests the app's server config on each init() call and copies its "qq" entry into customerQq.
 * If the request fails or the entry is absent, customerQq keeps its previous value.
 */
package com.pelvalix.record.ing.common;

import com.pelvalix.record.ing.loginAndVip.model.AdConfigModel;

import java.util.Map;

import l.f.i.r;
import l.f.i.t;

/**
 * App-wide settings; the customer-service QQ comes from the app's config on the server ("qq").
 */
public final class AppConfig {
    public static String customerQq = "";

    private AppConfig() {
    }

    public static void init() {
        t request = r.p("api/queryConfigByKey");
        request.s("key", "com.pelvalix.record.ing");
        request.b(AdConfigModel.class).subscribe(model -> {
            Map<String, String> obj = model.getObj();
            // Only a code of 200 with a non-null "qq" entry overwrites the field, and errors are
            // swallowed.
            if (model.getCode() == 200 && obj != null && obj.get("qq") != null) {
                customerQq = obj.get("qq");
            }
        }, e -> {
        });
    }
}
