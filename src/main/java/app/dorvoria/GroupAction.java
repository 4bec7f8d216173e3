/*
 * Runs one group operation on DorvoRiaManager in the background and reports the outcome to an
 * optional listener when the task finishes. The action code selects the call: 0 registers, 1
 * deletes and 2 updates the group. Any other code reports failure without calling the manager.
 */
package app.dorvoria;

import android.os.AsyncTask;

import org.norlevan.ngn.model.NgnDorvoRia;

import app.util.AsyncTaskHelper;

public class GroupAction extends AsyncTask {
    public static interface GroupActionListener {
       public void onFailure();
       public void onSuccess();
    }
    
    private GroupActionListener listener;
    private int action;
    private NgnDorvoRia group;
    
    public GroupAction(int action, NgnDorvoRia group) {
        this.action = action;
        this.group = group;
    }
    
    protected Boolean runAction(Void... aVoid) {
        if (action == 0) {
            return DorvoRiaManager.getInstance().registerGroup(group); 
        } else if (action == 1) {
            return DorvoRiaManager.getInstance().deleteGroup(group);
        } else if (action == 2) {
            return DorvoRiaManager.getInstance().updateGroup(group);
        } else {
            return false;
        }
    }
    
    /**
     * If no listener is set, the result is dropped, so setListener has to run before the task
     * completes.
     */
    protected void notifyResult(Boolean result) {
        if (listener != null) {
            if (result) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
            
        }
    }
    
    public void execute() {
         // Passes an empty parameter array, which doInBackground hands to runAction, where it is
         // ignored.
         AsyncTaskHelper.executeParallel(this, new Void[0]);  
    }
    
    public void setListener(GroupActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runAction((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((Boolean) result); 
    }
}
