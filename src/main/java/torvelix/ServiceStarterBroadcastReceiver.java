/*
 * Bridges an Android broadcast receiver to a managed type in the Mono for Android runtime. The
 * static block registers the managed type name and its onReceive method table. The constructor
 * activates the managed peer, and onReceive passes each broadcast to the native method that runs
 * the managed code.
 */
package torvelix;

public class ServiceStarterBroadcastReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Pelnoto.Droid.Broadcast.ServiceStarterBroadcastReceiver, Pelnoto.Android", ServiceStarterBroadcastReceiver.class, __md_methods);
	}


	public ServiceStarterBroadcastReceiver ()
	{
		super ();
		// Activation runs only for this exact class, which leaves subclasses to activate their own
		// peers.
		if (getClass () == ServiceStarterBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Broadcast.ServiceStarterBroadcastReceiver, Pelnoto.Android", "", this, new java.lang.Object[] {  });
	}


	public void onReceive (android.content.Context p0, android.content.Intent p1)
	{
		n_onReceive (p0, p1);
	}

	private native void n_onReceive (android.content.Context p0, android.content.Intent p1);

	/**
	 * Objects added here stay reachable from the Java side until monodroidClearReferences empties
	 * the list.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
