/*
 * Receives loaded lists and cancellation notices, with no completion signal.
 */
package callback;

import java.util.List;

public interface ListReceiver {
    public void onItemsLoaded(List list);
    public void onCancel();
}
