package functions;

// Stands in for RxJava 3's Action under an invented name (method run)
public interface CompletionAction extends i2.a {
}
