// Plain stand-in for firebase-components' ComponentContainer (second name): get(type) gives an
// instance of type.
package di;

public interface SubjectSource extends components.SubjectSource {
}
