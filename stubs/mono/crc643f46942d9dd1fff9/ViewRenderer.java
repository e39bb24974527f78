// Stand-in for Xamarin.Forms' ViewRenderer (Xamarin.Forms is part of the host program, not of this
// repository): a renderer base, a ViewGroup.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;

public class ViewRenderer extends VisualElementRenderer_1 {
    public ViewRenderer(Context context) {
        super(context);
    }

    public ViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
