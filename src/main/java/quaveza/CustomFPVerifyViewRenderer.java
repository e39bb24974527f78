/*
 * Java peer of a Mono-managed view renderer that also serves as the sensor callback target
 * declared by FPSensorCallbacks. Loading the class registers the layout override and six interface
 * callbacks with the Mono runtime, and each constructor then creates the managed counterpart.
 * Every callback and the layout pass are forwarded unchanged to a native method, so their logic
 * runs in managed code. refList keeps Java objects reachable for that code until it clears them.
 */
package quaveza;

public class CustomFPVerifyViewRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer
	implements
		mono.android.IGCUserPeer,
		pelnoto.com.pelnoto_shared.interfaces.FPSensorCallbacks
{
	/**
	 * Entries for interface methods carry a fourth field naming the managed invoker type for
	 * FPSensorCallbacks, while the onLayout entry, a class override, has none. For example,
	 * (ILjava/lang/String;I)V is identifyUserId's int, String, int returning void.
	 */
	public static final String __md_methods = 
			"n_onLayout:(ZIIII)V:GetOnLayout_ZIIIIHandler\n" +
			"n_identifyUserId:(ILjava/lang/String;I)V:GetIdentifyUserId_ILjava_lang_String_IHandler:Pelnoto.Com.Pelnoto_shared.Interfaces.IFPSensorCallbacksInvoker, PelnotoHelper\n" +
			"n_setCallbackActivity:()V:GetSetCallbackActivityHandler:Pelnoto.Com.Pelnoto_shared.Interfaces.IFPSensorCallbacksInvoker, PelnotoHelper\n" +
			"n_setCompositeBitmap:(Landroid/graphics/Bitmap;I)V:GetSetCompositeBitmap_Landroid_graphics_Bitmap_IHandler:Pelnoto.Com.Pelnoto_shared.Interfaces.IFPSensorCallbacksInvoker, PelnotoHelper\n" +
			"n_setFingerTemplateQualityScore:(Ljava/lang/String;)V:GetSetFingerTemplateQualityScore_Ljava_lang_String_Handler:Pelnoto.Com.Pelnoto_shared.Interfaces.IFPSensorCallbacksInvoker, PelnotoHelper\n" +
			"n_setTemplate:(Lcom/morpho/morphosmart/sdk/Template;)V:GetSetTemplate_Lcom_morpho_morphosmart_sdk_Template_Handler:Pelnoto.Com.Pelnoto_shared.Interfaces.IFPSensorCallbacksInvoker, PelnotoHelper\n" +
			"n_updateImageView:(Landroid/widget/ImageView;Landroid/graphics/Bitmap;Ljava/lang/String;IZI)V:GetUpdateImageView_Landroid_widget_ImageView_Landroid_graphics_Bitmap_Ljava_lang_String_IZIHandler:Pelnoto.Com.Pelnoto_shared.Interfaces.IFPSensorCallbacksInvoker, PelnotoHelper\n" +
			"";
	static {
		mono.android.Runtime.register ("Pelnoto.Droid.Renderer.CustomFPVerifyViewRenderer, Pelnoto.Android", CustomFPVerifyViewRenderer.class, __md_methods);
	}


	public CustomFPVerifyViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		// Skipped for subclass instances, so activation with these three arguments happens only
		// for this exact class.
		if (getClass () == CustomFPVerifyViewRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomFPVerifyViewRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}


	public CustomFPVerifyViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CustomFPVerifyViewRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomFPVerifyViewRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CustomFPVerifyViewRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == CustomFPVerifyViewRenderer.class)
			mono.android.TypeManager.Activate ("Pelnoto.Droid.Renderer.CustomFPVerifyViewRenderer, Pelnoto.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	@Override
	public void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		// Nothing calls super.onLayout here, so how children are positioned depends wholly on the
		// managed handler.
		n_onLayout (changed, left, top, right, bottom);
	}

	private native void n_onLayout (boolean changed, int left, int top, int right, int bottom);


	@Override
	public void identifyUserId (int code, java.lang.String userId, int score)
	{
		// Arguments reach managed code unchecked, so a null userId or any code or score value is
		// passed as is.
		n_identifyUserId (code, userId, score);
	}

	private native void n_identifyUserId (int code, java.lang.String userId, int score);


	@Override
	public void setCallbackActivity ()
	{
		n_setCallbackActivity ();
	}

	private native void n_setCallbackActivity ();


	@Override
	public void setCompositeBitmap (android.graphics.Bitmap bitmap, int quality)
	{
		n_setCompositeBitmap (bitmap, quality);
	}

	private native void n_setCompositeBitmap (android.graphics.Bitmap bitmap, int quality);


	@Override
	public void setFingerTemplateQualityScore (java.lang.String score)
	{
		n_setFingerTemplateQualityScore (score);
	}

	private native void n_setFingerTemplateQualityScore (java.lang.String score);


	@Override
	public void setTemplate (com.morpho.morphosmart.sdk.Template template)
	{
		n_setTemplate (template);
	}

	private native void n_setTemplate (com.morpho.morphosmart.sdk.Template template);


	@Override
	public void updateImageView (android.widget.ImageView imageView, android.graphics.Bitmap bitmap, java.lang.String text, int value, boolean flag, int index)
	{
		// All six values go through in order, matching the signature (ImageView, Bitmap, String,
		// int, boolean, int) returning void in the registration string.
		n_updateImageView (imageView, bitmap, text, value, flag, index);
	}

	private native void n_updateImageView (android.widget.ImageView imageView, android.graphics.Bitmap bitmap, java.lang.String text, int value, boolean flag, int index);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// The list only grows until monodroidClearReferences empties it, so each object added
		// stays reachable from this peer meanwhile.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
