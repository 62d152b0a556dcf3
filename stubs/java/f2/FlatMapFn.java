// Stands in for the mapper type of the descriptive flatMap (free name f2.FlatMapFn): an RxJava Function
package f2;

public interface FlatMapFn<T, R> extends i2.d_2<T, R> {
}
