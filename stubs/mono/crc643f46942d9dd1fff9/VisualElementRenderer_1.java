// Stand-in for Xamarin.Forms' VisualElementRenderer_1 (Xamarin.Forms is part of the host program, not of this
// repository): a ViewGroup that lays out nothing itself.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;

public class VisualElementRenderer_1 extends android.view.ViewGroup {
    public VisualElementRenderer_1(Context context) {
        super(context);
    }

    public VisualElementRenderer_1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisualElementRenderer_1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
