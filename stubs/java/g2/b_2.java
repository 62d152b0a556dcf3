// Stands in for RxJava 3's Disposable (obfuscated g2.b_2): every one is an RxJava Disposable
package g2;

public interface b_2 extends io.reactivex.rxjava3.disposables.Disposable, disposables.Disposable {
}
