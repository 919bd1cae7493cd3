/*
 * Package-private VariantBase subclass with no members of its own.
 */
package AlmeVio;

class DigestVariant extends VariantBase {
	DigestVariant() {
	}
}
