/*
 * Hands the drawing of a layout renderer's children to managed code. The static block registers
 * the dispatchDraw binding with the Mono runtime. The constructors create the managed peer, and
 * the reference list keeps objects reachable for the runtime.
 */
package quaveza;

public class GradientColorAbsoluteLayoutRenderer
	extends crc643f46942d9dd1fff9.VisualElementRenderer_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_dispatchDraw:(Landroid/graphics/Canvas;)V:GetDispatchDraw_Landroid_graphics_Canvas_Handler\n" +
			"";
		// Runs once when the class loads, binding the native before any draw call can reach it.
		mono.android.Runtime.register ("Pelnoto.Droid.Renderer.GradientColorAbsoluteLayoutRenderer, Pelnoto.Android", GradientColorAbsoluteLayoutRenderer.class, __md_methods);
	}


	public GradientColorAbsoluteLayoutRenderer (android.content.Context context)
	{
		super (context);
		// Activation is left to a subclass's own constructor when one exists, so there is one
		// managed peer per instance. The type list must match the order of the object array.
		if (getClass () == GradientColorAbsoluteLayoutRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.GradientColorAbsoluteLayoutRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public GradientColorAbsoluteLayoutRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == GradientColorAbsoluteLayoutRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.GradientColorAbsoluteLayoutRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public GradientColorAbsoluteLayoutRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		if (getClass () == GradientColorAbsoluteLayoutRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.GradientColorAbsoluteLayoutRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}


	/**
	 * The superclass dispatchDraw is not called here, so drawing the children and any background
	 * is done by the managed handler.
	 */
	public void dispatchDraw (android.graphics.Canvas canvas)
	{
		n_dispatchDraw (canvas);
	}

	private native void n_dispatchDraw (android.graphics.Canvas canvas);

	/**
	 * Objects held so they stay reachable while this view does. The list is allocated on the first
	 * add and emptied by the clear method.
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
