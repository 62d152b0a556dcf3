// Stands in for RxJava 3's Action under an invented name (method run)
package functions;

public interface CompletionAction extends i2.a {
}
