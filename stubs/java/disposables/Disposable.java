package disposables;

// Stands in for RxJava 3's Disposable under an invented name
public interface Disposable extends ClickHandler {
    void dispose();
}
