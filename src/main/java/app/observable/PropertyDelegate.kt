package app.observable

import kotlin.reflect.KProperty

/**
 * A delegated property's getter and setter, as ObservableProperty implements them.
 */
internal interface PropertyDelegate {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Any?

    operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: Any?)
}
