// Stands in for RxJava 3's ObservableTake.TakeObserver (obfuscated n2.G_2): passes on at most n items
package n2;

public class G_2 extends l_2<Object> {
    public G_2(f2.d<?> observer, long n) {
        super(observer, items -> items.take(n));
    }
}
