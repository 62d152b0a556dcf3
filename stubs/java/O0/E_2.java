// Stands in for an R8-merged Consumer class (obfuscated O0.E_2): hands on to the RxJava Consumer it is made with
package O0;

import io.reactivex.rxjava3.functions.Consumer;

public class E_2 implements i2.c<Object> {
    private final Consumer<Object> rx;

    public E_2(Consumer<Object> rx) {
        this.rx = rx;
    }

    @Override
    public void b(Object value) throws Throwable {
        rx.accept(value);
    }
}
