// Plain stand-in for firebase-components' ComponentFactory (second name): create(container) makes the
// instance.
package factories;

import components.SubjectSource;

public interface InstanceFactory {

    Object create(SubjectSource container);
}
