/*
 * Marker interface with no members; PageDataModel accepts only row types that implement it.
 */
package com.telmezo.commons.web.datamodel;

public interface Data {
}
