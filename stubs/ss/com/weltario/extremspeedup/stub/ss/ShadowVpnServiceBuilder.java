/*
 * Robolectric stand-in for the tunnel device (test scope). Robolectric has no VPN driver:
 * VpnService.Builder.establish() would return null. Here it returns one end of
 * ParcelFileDescriptor.createSocketPair() (the other end is kept in `peer`). Robolectric also lacks the
 * "package" system service that addAllowedApplication checks a name against, so that check goes to
 * Robolectric's PackageManager instead, and the names are recorded in `allowedApplications`.
 * Registered through robolectric.properties (shadows=...).
 */
package com.weltario.extremspeedup.stub.ss;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The other end of the last established tunnel. */
    public static ParcelFileDescriptor peer;
    /** Package names passed to addAllowedApplication since the last reset. */
    public static final List<String> allowedApplications = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pair = ParcelFileDescriptor.createSocketPair();
        peer = pair[1];
        return pair[0];
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Resetter
    public static void reset() {
        peer = null;
        allowedApplications.clear();
    }
}
