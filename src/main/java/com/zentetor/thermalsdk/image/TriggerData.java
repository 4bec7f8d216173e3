package com.zentetor.thermalsdk.image;

import java.util.List;

/**
 * Trigger state of an image.
 *
 *
 */
class TriggerData
{
    private List<TriggerFlags> mFlags;
    private int mCounter;

    /**
     * Gets the counter.
     *
     * @return always 0
     */
    public int getCounter() {
        // These getters return constants and ignore mFlags and mCounter.
        return 0;
    }

    /**
     * Gets the flags for the trigger.
     *
     * @return always null
     */
    public List<TriggerFlags> getFlags() {
        return null;
    }

    /**
     * Gets whether it is triggered.
     *
     * @return always false
     */
    public boolean getIsTriggered()
    {
        return false;
    }

    /**
     * Gets whether the trigger data is valid.
     *
     * @return always false
     */
    public boolean getIsValid()
    {
        return false;
    }
}
