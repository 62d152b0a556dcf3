// Plain stand-in for firebase-components' ComponentFactory: create(container) makes the instance.
package components;

public interface InstanceFactory {

    Object create(di.SubjectSource container);
}
