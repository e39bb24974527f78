/*
 * Checks three things: that building a CustomSwitchRenderer registers its class with Runtime under
 * a managed type name; that it records one activation in TypeManager.activations; and that the app
 * manifest resolves exactly one receiver for BOOT_COMPLETED. The activations list is static and
 * keeps growing across tests, so each test reads its size before acting and works from that index.
 */
package quaveza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;


import java.util.List;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torvelix.ServiceStarterBroadcastReceiver;

@RunWith(RobolectricTestRunner.class)
public class RendererPeerTest {

    @Test
    public void peerRegistersAndActivatesItsManagedType() {
        Context context = RuntimeEnvironment.getApplication();
        // The size taken before construction is the index of the entry this constructor adds,
        // whatever earlier tests left in the list.
        int before = TypeManager.activations.size();

        CustomSwitchRenderer renderer = new CustomSwitchRenderer(context);

        assertEquals("Pelnoto.Droid.Renderer.CustomSwitchRenderer, Pelnoto.Android", Runtime.registered.get(CustomSwitchRenderer.class));
        // The entry holds, in order: the managed type name, the constructor signature, the Java
        // instance itself and the array of constructor arguments.
        Object[] activation = TypeManager.activations.get(before);
        assertEquals("Pelnoto.Droid.Renderer.CustomSwitchRenderer, Pelnoto.Android", activation[0]);
        assertEquals("Android.Content.Context, Mono.Android", activation[1]);
        assertSame(renderer, activation[2]);
        assertArrayEquals(new Object[] { context }, (Object[]) activation[3]);
    }

    @Test
    public void subclassIsNotActivatedAsThePeersType() {
        int before = TypeManager.activations.size();
        // The anonymous subclass's runtime class is not CustomSwitchRenderer, and the test expects
        // its construction to add no activation at all.
        new CustomSwitchRenderer(RuntimeEnvironment.getApplication()) { };
        assertEquals(before, TypeManager.activations.size());
    }

    @Test
    public void receiverIsFoundFromTheManifestForBootCompleted() {
        Context context = RuntimeEnvironment.getApplication();
        // Restricting the intent to this package means only receivers declared in this app's
        // manifest are counted.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()), 0);

        assertEquals(1, receivers.size());
        assertEquals(ServiceStarterBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);
    }
}
