// Stands in for RxJava 3's Disposable under an invented name
package disposables;

public interface Disposable extends ClickHandler {
    void dispose();
}
