/*
 * Watches for a finger lifting over a URLSpan and hands that span's href string to the callback.
 * Any other touch, and any lift away from a link, falls through to LinkMovementMethod's own
 * handling.
 */
package unnamed;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;

/** Hands a tapped link's href to the app's callback instead of opening it as a URL. */
public final class LinkMovementHandler extends LinkMovementMethod {
    public final ActivityResultCallback callback;

    public LinkMovementHandler(ActivityResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only the release is handled, and the link under the finger at release is the one used.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Layout layout = widget.getLayout();
            if (layout != null) {
                // Touch coordinates become layout coordinates by removing padding and adding
                // scroll. For example, x 120 with left padding 16 and no scroll gives 104.
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                // The point maps to one character offset on its line, and spans are looked up at
                // exactly that offset.
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                if (links.length > 0) {
                    // When spans overlap, only the first one returned is used.
                    onLinkClicked(links[0].getURL());
                    // Returning true consumes the release, so the superclass never acts on the
                    // link itself.
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    public void onLinkClicked(String href) {
        // The callback has a raw type, so the href String arrives as the "result", and the
        // receiver must expect a String.
        callback.onActivityResult(href);
    }
}
