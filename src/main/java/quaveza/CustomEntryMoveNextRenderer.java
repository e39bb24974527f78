/*
 * Java peer of a Mono-managed entry renderer that overrides no Java methods. Loading the class
 * only registers it with the Mono runtime, and each constructor, after the superclass constructor,
 * creates the managed counterpart. refList keeps objects reachable for the managed side until
 * cleared.
 */
package quaveza;

public class CustomEntryMoveNextRenderer
	extends crc643f46942d9dd1fff9.EntryRenderer
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Empty, so registration binds no native methods, and behaviour comes from the superclass and
	 * the managed object.
	 */
	public static final String __md_methods = 
			"";
	static {
		mono.android.Runtime.register ("Pelnoto.Droid.Renderer.CustomEntryMoveNextRenderer, Pelnoto.Android", CustomEntryMoveNextRenderer.class, __md_methods);
	}


	public CustomEntryMoveNextRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		if (getClass () == CustomEntryMoveNextRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomEntryMoveNextRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}


	public CustomEntryMoveNextRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The second string lists the managed parameter types, colon-separated, and must match the
		// argument array in count and order.
		if (getClass () == CustomEntryMoveNextRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomEntryMoveNextRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CustomEntryMoveNextRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == CustomEntryMoveNextRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomEntryMoveNextRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily on the first reference, and later calls append, duplicates
		// included. Clearing empties the list but keeps it.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
