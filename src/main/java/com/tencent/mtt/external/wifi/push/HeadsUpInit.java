/*
 * Puts a HeadsUpServiceImpl into the registry on the first call.
 */
package com.tencent.mtt.external.wifi.push;

import com.tencent.mtt.base.notification.HeadsUpServiceImpl;
import com.tencent.mtt.base.notification.facade.HeadsUpService;
import com.tencent.mtt.service.registry.ServiceRegistry;

public class HeadsUpInit {
    /** Registers the heads-up service, once. */
    public static void init() {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        // Each new HeadsUpServiceImpl registers its own receiver, so this check keeps later calls
        // from adding a second one.
        if (registry.getService(HeadsUpService.class) == null) {
            registry.register(HeadsUpService.class, new HeadsUpServiceImpl());
        }
    }
}
