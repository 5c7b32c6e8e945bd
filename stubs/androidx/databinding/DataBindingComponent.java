// A stand-in for the interface the data binding compiler generates in each app
// (androidx.databinding.DataBindingComponent): with no binding adapters in the app it is empty.
package androidx.databinding;

public interface DataBindingComponent {
}
