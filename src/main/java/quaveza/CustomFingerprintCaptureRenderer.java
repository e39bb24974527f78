/*
 * Pairs an Android view with a managed renderer so that layout and fingerprint-sensor callbacks
 * run in managed code. The static block registers the native method table with the Mono runtime
 * when the class loads. Each constructor then has the runtime create the paired managed object,
 * and each public callback passes its arguments unchanged to a private native method bound by that
 * table.
 */
package quaveza;

public class CustomFingerprintCaptureRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer
	implements
		mono.android.IGCUserPeer,
		pelnoto.com.pelnoto_shared.interfaces.FPSensorCallbacks
{
	/**
	 * Each newline-ended entry pairs a native method with its JNI signature and a handler getter.
	 * Interface entries also name the invoker type and assembly that supply the handler. The
	 * closing empty literal lets every entry keep its trailing newline.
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
		// Runs once at class initialisation, so the natives are bound before any constructor or
		// callback can call them. The managed type name must match the managed renderer and its
		// assembly.
		mono.android.Runtime.register ("Pelnoto.Droid.Renderer.CustomFingerprintCaptureRenderer, Pelnoto.Android", CustomFingerprintCaptureRenderer.class, __md_methods);
	}


	public CustomFingerprintCaptureRenderer (android.content.Context context)
	{
		super (context);
		// The exact-class check leaves activation to a subclass's own constructor, so the managed
		// peer is created only once per instance. The type string lists managed parameter types,
		// colon-separated, in the same order as the object array.
		if (getClass () == CustomFingerprintCaptureRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomFingerprintCaptureRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public CustomFingerprintCaptureRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CustomFingerprintCaptureRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomFingerprintCaptureRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CustomFingerprintCaptureRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		if (getClass () == CustomFingerprintCaptureRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomFingerprintCaptureRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}


	/**
	 * No superclass method is called, so all layout work for this view is done by the managed
	 * handler.
	 */
	public void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		n_onLayout (changed, left, top, right, bottom);
	}

	private native void n_onLayout (boolean changed, int left, int top, int right, int bottom);


	/**
	 * This and the other FPSensorCallbacks methods below check and convert nothing, so null
	 * strings, bitmaps or templates reach the managed handler as given.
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
	 * Strong references kept on behalf of the managed side so those objects stay reachable while
	 * this view does. The list is created on first add, and clearing empties it without discarding
	 * it.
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
