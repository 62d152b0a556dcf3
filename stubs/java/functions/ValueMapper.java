package functions;

// Stands in for RxJava 3's Function under an invented name (method apply)
@SuppressWarnings("rawtypes")
public interface ValueMapper extends i2.d_2 {
}
