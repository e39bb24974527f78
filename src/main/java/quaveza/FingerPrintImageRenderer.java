/*
 * Pairs an Android view with a managed fingerprint-image renderer, sending the layout pass and
 * every fingerprint-sensor callback to managed code. The method table is registered with the Mono
 * runtime once, when the class loads. Constructors then activate the managed peer, and each public
 * callback hands its arguments straight to a native method bound by that registration.
 */
package quaveza;

public class FingerPrintImageRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer
	implements
		mono.android.IGCUserPeer,
		pelnoto.com.pelnoto_shared.interfaces.FPSensorCallbacks
{
	/**
	 * Newline-ended entries give each native method's JNI signature and handler getter. Entries
	 * for the sensor interface add the invoker type and assembly where the handler is found.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLayout:(ZIIII)V:GetOnLayout_ZIIIIHandler\n" +
			"n_identifyUserId:(ILjava/lang/String;I)V:GetIdentifyUserId_ILjava_lang_String_IHandler:Pelnoto.Com.Pelnoto_shared.Interfaces.IFPSensorCallbacksInvoker, PelnotoHelper\n" +
			"n_setCallbackActivity:()V:GetSetCallbackActivityHandler:Pelnoto.Com.Pelnoto_shared.Interfaces.IFPSensorCallbacksInvoker, PelnotoHelper\n" +
			"n_setCompositeBitmap:(Landroid/graphics/Bitmap;I)V:GetSetCompositeBitmap_Landroid_graphics_Bitmap_IHandler:Pelnoto.Com.Pelnoto_shared.Interfaces.IFPSensorCallbacksInvoker, PelnotoHelper\n" +
			"n_setFingerTemplateQualityScore:(Ljava/lang/String;)V:GetSetFingerTemplateQualityScore_Ljava_lang_String_Handler:Pelnoto.Com.Pelnoto_shared.Interfaces.IFPSensorCallbacksInvoker, PelnotoHelper\n" +
			"n_setTemplate:(Lcom/morpho/morphosmart/sdk/Template;)V:GetSetTemplate_Lcom_morpho_morphosmart_sdk_Template_Handler:Pelnoto.Com.Pelnoto_shared.Interfaces.IFPSensorCallbacksInvoker, PelnotoHelper\n" +
			"n_updateImageView:(Landroid/widget/ImageView;Landroid/graphics/Bitmap;Ljava/lang/String;IZI)V:GetUpdateImageView_Landroid_widget_ImageView_Landroid_graphics_Bitmap_Ljava_lang_String_IZIHandler:Pelnoto.Com.Pelnoto_shared.Interfaces.IFPSensorCallbacksInvoker, PelnotoHelper\n" +
			"";
		// Class initialisation binds the natives before any instance can call them. The managed
		// name given here must match the managed type and its assembly.
		mono.android.Runtime.register ("Pelnoto.Droid.Renderer.FingerPrintImageRenderer, Pelnoto.Android", FingerPrintImageRenderer.class, __md_methods);
	}


	public FingerPrintImageRenderer (android.content.Context context)
	{
		super (context);
		// Activation happens only for this exact class, so a subclass's constructor does not
		// create a second managed peer. The colon-separated type list must follow the order of the
		// object array.
		if (getClass () == FingerPrintImageRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.FingerPrintImageRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public FingerPrintImageRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == FingerPrintImageRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.FingerPrintImageRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public FingerPrintImageRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		if (getClass () == FingerPrintImageRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.FingerPrintImageRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}


	/**
	 * The superclass layout is not invoked, so positioning is left entirely to the managed
	 * handler.
	 */
	public void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		n_onLayout (changed, left, top, right, bottom);
	}

	private native void n_onLayout (boolean changed, int left, int top, int right, int bottom);


	/**
	 * This callback and the ones after it are pure pass-throughs; nulls and unvalidated numbers
	 * reach the managed handler unchanged.
	 */
	public void identifyUserId (int code, java.lang.String userId, int value)
	{
		n_identifyUserId (code, userId, value);
	}

	private native void n_identifyUserId (int code, java.lang.String userId, int value);


	public void setCallbackActivity ()
	{
		n_setCallbackActivity ();
	}

	private native void n_setCallbackActivity ();


	public void setCompositeBitmap (android.graphics.Bitmap bitmap, int value)
	{
		n_setCompositeBitmap (bitmap, value);
	}

	private native void n_setCompositeBitmap (android.graphics.Bitmap bitmap, int value);


	public void setFingerTemplateQualityScore (java.lang.String score)
	{
		n_setFingerTemplateQualityScore (score);
	}

	private native void n_setFingerTemplateQualityScore (java.lang.String score);


	public void setTemplate (com.morpho.morphosmart.sdk.Template template)
	{
		n_setTemplate (template);
	}

	private native void n_setTemplate (com.morpho.morphosmart.sdk.Template template);


	public void updateImageView (android.widget.ImageView imageView, android.graphics.Bitmap bitmap, java.lang.String label, int quality, boolean enabled, int mode)
	{
		n_updateImageView (imageView, bitmap, label, quality, enabled, mode);
	}

	private native void n_updateImageView (android.widget.ImageView imageView, android.graphics.Bitmap bitmap, java.lang.String label, int quality, boolean enabled, int mode);

	/**
	 * Keeps objects reachable for the managed side while this view lives. The list is created on
	 * the first add, and clearing empties it without freeing the list.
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
