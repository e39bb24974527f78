/*
 * Binds a search bar renderer subclass to its managed counterpart. It overrides no methods, so the
 * registered method table is empty. Its constructors create the managed peer, and the reference
 * list keeps objects reachable for the runtime.
 */
package quaveza;

public class CustomSearchBarRenderer
	extends crc643f46942d9dd1fff9.SearchBarRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Registers the type with the Mono runtime even though there are no natives to bind, so
		// the runtime can match this Java class to the named managed type.
		mono.android.Runtime.register ("Pelnoto.Droid.Renderer.CustomSearchBarRenderer, Pelnoto.Android", CustomSearchBarRenderer.class, __md_methods);
	}


	public CustomSearchBarRenderer (android.content.Context context)
	{
		super (context);
		// Only the exact class activates its managed peer here; a subclass does this in its own
		// constructor, which avoids a second peer.
		if (getClass () == CustomSearchBarRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomSearchBarRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public CustomSearchBarRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CustomSearchBarRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomSearchBarRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CustomSearchBarRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		if (getClass () == CustomSearchBarRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomSearchBarRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}

	/**
	 * Holds objects the runtime asks to keep alive. The list is created on the first add and
	 * emptied by the clear method.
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
