package span;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * A chip image in the text that stands for one chosen contact, which it carries as its data.
 */
public class ContactImageSpan extends ImageSpan {
    private final Object data;

    public ContactImageSpan(Drawable drawable, Object data) {
        super(drawable);
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
