// Stand-in for a minified helper type that the credential callbacks pass along: a plain type.
package kotlin.jvm.internal;

public class r_2 {
}
