package androidx.databinding;

/**
 * The component the data-binding compiler makes for an app: it holds a getter for every binding
 * adapter that is an instance method. This app's layouts use only static adapters, so it is empty.
 */
public interface DataBindingComponent {
}
