// Stands in for RxJava 3's Action, which the code never names (free name i2.a): it is an RxJava Action
package i2;

public interface a extends io.reactivex.rxjava3.functions.Action {
}
