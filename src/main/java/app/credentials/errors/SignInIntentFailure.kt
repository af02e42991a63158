/*
 * An empty marker interface; it declares no members for implementers.
 */
package app.credentials.errors

interface SignInIntentFailure
