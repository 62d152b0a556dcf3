// Stand-in for Tink's internal.Serialization: a serialized key.
package serialization;

public interface KeySerialization {
}
