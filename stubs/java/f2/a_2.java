// Stands in for RxJava 3's Flowable (obfuscated f2.a_2), used only for its buffer size
package f2;

public abstract class a_2 {
    public static final int a = io.reactivex.rxjava3.core.Flowable.bufferSize();
}
