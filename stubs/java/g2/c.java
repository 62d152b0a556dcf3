// Stands in for RxJava 3's DisposableContainer (obfuscated g2.c)
package g2;

public interface c {
    boolean add(b_2 d);

    boolean remove(b_2 d);

    boolean delete(b_2 d);
}
