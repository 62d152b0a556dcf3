package f2;

// Stands in for the mapper type of the descriptive flatMap (free name f2.FlatMapFn): an RxJava Function
public interface FlatMapFn<T, R> extends i2.d_2<T, R> {
}
