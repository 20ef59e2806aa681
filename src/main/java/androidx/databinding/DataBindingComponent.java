package androidx.databinding;

/**
 * The binding component interface the data binding compiler generates for the app. No binding
 * adapter here is an instance method, so it declares no getters, and every Impl accepts null.
 */
public interface DataBindingComponent {
}
