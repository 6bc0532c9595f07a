/*
 * Stand-in (engine): see com.dortatra.wcl.standin.EngineStandIn. Robolectric calls the @Resetter
 * methods of shadows only through a ShadowProvider (its annotation processor writes one for its own
 * shadows); this one, listed in META-INF/services, calls after each test the @Resetter methods of
 * the shadows that the test's configuration names (robolectric.properties) and that were loaded.
 * It stays out of the engine's packages: Robolectric instruments those, and makes a provider
 * before instrumented code can run.
 */
package standin;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Resetter;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class EngineStandInResetter implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        for (Class<?> configured : ConfigurationRegistry.get(Config.class).shadows()) {
            if (classTracker.isClassLoaded(configured.getName())) {
                Class<?> shadow = ReflectionHelpers.loadClass(getClass().getClassLoader(), configured.getName());
                for (Method method : shadow.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(Resetter.class)) {
                        ReflectionHelpers.callStaticMethod(shadow, method.getName());
                    }
                }
            }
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
