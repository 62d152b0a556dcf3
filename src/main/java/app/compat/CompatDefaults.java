/*
 * Concrete, serializable subclass of CompatHolder with no members of its own.
 */
package app.compat;

import java.io.Serializable;

public final class CompatDefaults extends CompatHolder implements Serializable {
}
