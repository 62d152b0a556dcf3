/*
 * Checked exception carrying a numeric code and a severity; the two-argument constructor marks it
 * FATAL, overriding the RECOVERABLE field default, and toString prints the code, type and message.
 */
package de.elbetec.libs.common;

public class RuntimeError extends Exception {

    public int code = 0;

    public enum Type {
        RECOVERABLE, FATAL
    };

    public Type type = Type.RECOVERABLE;

    public RuntimeError(int code, String msg, Type type) {
        super(msg);
        this.code = code;
        this.type= type;
    }

    public RuntimeError(int code, String msg) {
        this(code,msg,Type.FATAL);
    }


    @Override
    public String toString() {
        return "RuntimeError: " + " code: " + code + " type: " + type + " message: " + this.getMessage();
    }
}
