/*
 * Binds a switch renderer subclass to its managed counterpart. No methods are overridden, so the
 * method table is empty. The constructors create the managed peer, and the reference list keeps
 * objects reachable on the runtime's behalf.
 */
package quaveza;

public class CustomSwitchRenderer
	extends crc643f46942d9dd1fff9.SwitchRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Registration still runs with an empty table, so the runtime can pair this Java class
		// with the named managed type.
		mono.android.Runtime.register ("Pelnoto.Droid.Renderer.CustomSwitchRenderer, Pelnoto.Android", CustomSwitchRenderer.class, __md_methods);
	}


	public CustomSwitchRenderer (android.content.Context context)
	{
		super (context);
		// The class check keeps a subclass from triggering this activation as well, so each
		// instance gets one managed peer.
		if (getClass () == CustomSwitchRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomSwitchRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public CustomSwitchRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CustomSwitchRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomSwitchRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CustomSwitchRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		if (getClass () == CustomSwitchRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomSwitchRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}

	/**
	 * Holds objects the runtime needs kept alive. The list is allocated on first use and only
	 * emptied, never dropped, by the clear method.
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
