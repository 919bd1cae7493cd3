/*
 * Enumerates seven operator kinds: concatenation, the four basic arithmetic operations, modulus
 * and bitwise AND.
 */
package AlmeVio;

public enum ArithmeticOperator {
	CONCAT, PLUS, MINUS, MULTIPLY, DIVIDE, MODULUS, BitwiseAND
}
