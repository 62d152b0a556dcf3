// Plain stand-in for firebase-components' ComponentContainer: get(type) gives an instance of type.
package components;

public interface SubjectSource {

    Object get(Class<?> type);
}
