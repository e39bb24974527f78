// Stand-in for the Xamarin host's mono.android.TypeManager: the Mono runtime is a host program
// that is not part of this repository. It records each activation; no managed peer is created.
package mono.android;

import java.util.ArrayList;
import java.util.List;

public class TypeManager {
    /** One entry per activation: managed type, constructor signature, the peer, its arguments. */
    public static final List<Object[]> activations = new ArrayList<>();

    public static synchronized void Activate(String managedType, String constructorSignature, Object peer, Object[] arguments) {
        activations.add(new Object[] { managedType, constructorSignature, peer, arguments });
    }
}
