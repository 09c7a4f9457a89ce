/*
 * Empty options holder passed to the native ad show methods; it has no fields.
 */
package ads.adapter;

public class AdOptions {
}
