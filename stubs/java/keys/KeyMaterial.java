// Stand-in for Tink's Key: a parsed key.
package keys;

public interface KeyMaterial {
}
