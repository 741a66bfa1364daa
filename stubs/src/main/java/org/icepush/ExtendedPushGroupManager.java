/*
 * Stand-in for the push framework's marker of push group managers that extend the default one.
 */
package org.icepush;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExtendedPushGroupManager {
}
