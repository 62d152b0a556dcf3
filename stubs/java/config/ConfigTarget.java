// Stand-in for firebase-encoders' EncoderConfig: what a Configurator registers encoders on.
package config;

public interface ConfigTarget {
}
