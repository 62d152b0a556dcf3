// Stands in for RxJava 3's ObservableSource of a subject under an invented name; every one is an f2.b_2
package reactive;

public interface RangeMatcher extends f2.c {
}
