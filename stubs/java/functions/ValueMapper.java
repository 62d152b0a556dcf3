// Stands in for RxJava 3's Function under an invented name (method apply)
package functions;

@SuppressWarnings("rawtypes")
public interface ValueMapper extends i2.d_2 {
}
