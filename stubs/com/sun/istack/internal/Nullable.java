// Stand-in for the JDK 8 internal annotation of this name, which JDK 17 lacks and no package
// serves. It only marks parameters; nothing reads it.
package com.sun.istack.internal;

public @interface Nullable {
}
