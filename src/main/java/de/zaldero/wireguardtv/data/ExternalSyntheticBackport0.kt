/*
 * Declares an empty class with no fields or methods.
 */
package de.zaldero.wireguardtv.data

class ExternalSyntheticBackport0
