/*
 * An empty marker interface; it declares no members for implementers.
 */
package app.functions

interface ResultCallback
