// Stand-in for the Xamarin host's mono.android.Runtime: the Mono runtime is a host program that
// is not part of this repository. It records each registration; it binds no native method.
package mono.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class Runtime {
    /** Registered Java peers: class to its managed type name. */
    public static final Map<Class<?>, String> registered = new LinkedHashMap<>();
    /** Registered Java peers: class to its method table. */
    public static final Map<Class<?>, String> methods = new LinkedHashMap<>();

    public static synchronized void register(String managedType, Class<?> javaClass, String mdMethods) {
        registered.put(javaClass, managedType);
        methods.put(javaClass, mdMethods);
    }
}
