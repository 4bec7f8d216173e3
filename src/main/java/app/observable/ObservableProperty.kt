/*
 * Stores a delegated property's value and lets subclasses veto or react to each assignment through
 * the beforeChange and afterChange hooks, while reads return the stored value directly.
 */
package app.observable

import kotlin.reflect.KProperty

internal abstract class ObservableProperty(
    private var value : Any?
) : PropertyDelegate
{
    override fun setValue(thisRef: Any?, property: KProperty<*>, newValue: Any?)
    {
        val oldValue = this.value

        // A false result keeps the old value and skips afterChange; the default hook always allows
        // the change.
        if(!beforeChange(property,oldValue,newValue) ) return

        this.value = newValue
        afterChange(property,oldValue,newValue)
    }

    protected open fun beforeChange(property: KProperty<*>, oldValue: Any?, newValue: Any?) : Boolean
    {
        return true
    }

    protected abstract fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?)


    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        return value
    }

    override fun toString(): String {
        return "ObservableProperty(value=$value)"
    }
}
