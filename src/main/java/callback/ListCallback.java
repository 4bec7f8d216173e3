/*
 * Receives loaded lists, plus cancellation and completion notices.
 */
package callback;

import java.util.List;

public interface ListCallback {
    public void onItemsLoaded(List list);
    public void onCancel();
    public void onComplete();
}
