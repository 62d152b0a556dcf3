// Stands in for RxJava 3's CompositeDisposable under an invented name
package disposal;

public class ChildFinder extends g2.a_2 {
}
