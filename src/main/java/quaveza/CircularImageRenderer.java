/*
 * Java peer of a Mono-managed renderer. Loading the class registers it, and its one overridden
 * method, with the Mono runtime. Each constructor creates the managed counterpart, and drawChild
 * hands every call to managed code through a native method. The refList field holds Java objects
 * for the managed side so they stay reachable until it clears them.
 */
package quaveza;

public class CircularImageRenderer
	extends crc643f46942d9dd1fff9.ImageRenderer
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Each entry gives the native method name, its JNI signature and the managed handler name,
	 * separated by colons and ended by a newline. Here the signature (Canvas, View, long)
	 * returning boolean matches drawChild.
	 */
	public static final String __md_methods = 
			"n_drawChild:(Landroid/graphics/Canvas;Landroid/view/View;J)Z:GetDrawChild_Landroid_graphics_Canvas_Landroid_view_View_JHandler\n" +
			"";
	static {
		// The static block runs once, when the class loads and before any constructor, so the
		// native method is bound before drawChild can be reached.
		mono.android.Runtime.register ("Pelnoto.Droid.Renderer.CircularImageRenderer, Pelnoto.Android", CircularImageRenderer.class, __md_methods);
	}


	public CircularImageRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		// Activation runs only when the object is exactly this class, so an instance of a subclass
		// skips it here.
		if (getClass () == CircularImageRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CircularImageRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}


	public CircularImageRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CircularImageRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CircularImageRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CircularImageRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == CircularImageRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CircularImageRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	@Override
	public boolean drawChild (android.graphics.Canvas canvas, android.view.View child, long drawingTime)
	{
		// No work happens on the Java side, and the boolean the managed handler returns is passed
		// back unchanged.
		return n_drawChild (canvas, child, drawingTime);
	}

	private native boolean n_drawChild (android.graphics.Canvas canvas, android.view.View child, long drawingTime);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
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
