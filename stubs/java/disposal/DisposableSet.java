package disposal;

// Stands in for RxJava 3's CompositeDisposable under an invented name
public class DisposableSet extends g2.a_2 {
}
