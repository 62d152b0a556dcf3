// Stands in for RxJava 3's Function under an invented name (method apply)
package rx;

@SuppressWarnings("rawtypes")
public interface Mapper extends i2.d_2 {
}
