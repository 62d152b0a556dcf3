// Stand-in for Yoga's YogaNodeJNIFinalizer (com.facebook.yoga:yoga): the node class with a public
// constructor.
package com.facebook.yoga;

public class YogaNodeJNIFinalizer extends YogaNodeJNIBase {
    public YogaNodeJNIFinalizer() {
    }
}
