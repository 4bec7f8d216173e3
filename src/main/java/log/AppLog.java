/*
 * Routes Android-style log calls to a java.util.logging Logger, mapping the android.util.Log
 * priority to a Level and passing the tag as the record's source class.
 */
package log;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AppLog
{
    private static final Logger LOGGER = Logger.getLogger(AppLog.class.getName());
    
    public static int e(String tag, String message)
    {
        return println(android.util.Log.ERROR, tag, message);
    }
    
    public static int println(int priority, String tag, String msg)
    {
        LOGGER.logp(toLevel(priority), tag, null, msg);
        // Returns 1 for any message.
        return 1;
    }
    
    private static Level toLevel(int priority)
    {
        // DEBUG (3) maps to FINEST, and VERBOSE or ASSERT (7) to ALL, both below INFO, so those
        // records are dropped unless the logger's level is lowered. Unknown priorities fall back
        // to WARNING.
        switch (priority)
        {
            case android.util.Log.ERROR:
                return Level.SEVERE;
            case 5: 
                return Level.WARNING;
            case 4: 
                return Level.INFO;
            case 3: 
                return Level.FINEST;
            case android.util.Log.VERBOSE:
                return Level.ALL;
            case 7: 
                return Level.ALL;
        }
        return Level.WARNING;
    }
    
    public static int w(String tag, String msg)
    {
        return println(android.util.Log.WARN, tag, msg);
    }
}
