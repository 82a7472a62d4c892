/*
 * Stand-in for the maker's documentation marker, which cannot be had here: marks what the public
 * API documentation names.
 */
package com.torrotro.xlplatform.documentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PublicApiMember {
}
