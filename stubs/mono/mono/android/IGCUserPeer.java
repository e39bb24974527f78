// Stand-in for the Xamarin host's mono.android.IGCUserPeer (the Mono runtime is a host program):
// a Java peer that keeps Java objects reachable for its managed peer.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
