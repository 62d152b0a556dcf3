// Plain stand-in for firebase-components' Component: factory makes its instance.
package components;

public class Registration {

    public InstanceFactory factory;
}
