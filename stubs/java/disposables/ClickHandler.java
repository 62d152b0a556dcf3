// Stands in for RxJava 3's Disposable, seen only for isDisposed, under an invented name
package disposables;

public interface ClickHandler {
    boolean isDisposed();
}
