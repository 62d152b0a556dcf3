package disposables;

// Stands in for RxJava 3's Disposable, seen only for isDisposed, under an invented name
public interface ClickHandler {
    boolean isDisposed();
}
