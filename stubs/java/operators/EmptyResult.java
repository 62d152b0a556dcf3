// Stands in for RxJava 3's ObservableEmpty under an invented name
package operators;

public class EmptyResult extends n2.n_2 {
    public static final EmptyResult INSTANCE = new EmptyResult();
    public static final EmptyResult EMPTY = INSTANCE;
}
