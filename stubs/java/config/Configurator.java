// Stand-in for firebase-encoders' Configurator: configure(target) registers encoders on the target.
package config;

public interface Configurator {

    void configure(ConfigTarget target);
}
