// Stand-in for Yoga's YogaNode (com.facebook.yoga:yoga); the layout lives in YogaNodeJNIBase.
package com.facebook.yoga;

public abstract class YogaNode {
}
