/*
 * Stand-in (engine): see com.dortatra.wcl.standin.EngineStandIn. Robolectric calls the @Resetter
 * methods of shadows only through a ShadowProvider (its annotation processor writes one for its own
 * shadows); this one, listed in META-INF/services, calls the stand-in's resetter after each test.
 * It stays out of the engine's packages: Robolectric instruments those, and makes a provider
 * before instrumented code can run.
 */
package standin;

import com.dortatra.wcl.standin.ShadowFileTransferInfo;
import com.dortatra.wcl.standin.ShadowMSISDNCallback;
import com.dortatra.wcl.standin.ShadowMediaAPI;
import com.dortatra.wcl.standin.ShadowPlatformService;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class EngineStandInResetter implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        if (classTracker.isClassLoaded("com.dortatra.wcl.sdk.platform.PlatformService")) {
            ShadowPlatformService.reset();
        }
        if (classTracker.isClassLoaded("com.dortatra.wcl.FileTransferInfo")) {
            ShadowFileTransferInfo.reset();
        }
        if (classTracker.isClassLoaded("com.dortatra.wcl.UserInputInterface$MSISDNCallback")) {
            ShadowMSISDNCallback.reset();
        }
        if (classTracker.isClassLoaded("com.dortatra.wcl.api.MediaAPI") || classTracker.isClassLoaded("com.dortatra.wcl.MediaAPI")) {
            ShadowMediaAPI.reset();
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
