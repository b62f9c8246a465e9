package com.samsung.android.knox;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the device's enterprise API, which only the device itself has: it keeps the
 * force-stop blacklist that the app sets, so that the app's code runs off the device.
 */
public class EnterpriseDeviceManager {
    private static final EnterpriseDeviceManager instance = new EnterpriseDeviceManager();
    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();

    public static EnterpriseDeviceManager getInstance(Context context) {
        return instance;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public static class ApplicationPolicy {
        private final Set<String> forceStopBlackList = new LinkedHashSet<>();

        public boolean addPackagesToForceStopBlackList(List<String> packages) {
            return forceStopBlackList.addAll(packages);
        }

        public boolean removePackagesFromForceStopBlackList(List<String> packages) {
            return forceStopBlackList.removeAll(packages);
        }

        public Set<String> getPackagesFromForceStopBlackList() {
            return forceStopBlackList;
        }
    }
}
