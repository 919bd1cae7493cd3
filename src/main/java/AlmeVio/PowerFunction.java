/*
 * Implements a POWER formula function. getInfo describes its two inputs as metadata. evaluate
 * parses both text arguments as numbers and returns the first raised to the second, as text.
 */
package AlmeVio;

/**
 * POWER(float_expression, y): raises the first argument to the power of the second.
 */
public class PowerFunction extends FunctionBase implements FunctionInfo {

    @Override
    public String getInfo() {
        return "<rsb:info title='POWER ( float_expression , y )' desc='Returns the value of the specified expression raised to the specified power.'><ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><input name='float_expression' desc='The float expression.' required='true' /><input name='y' desc='The power to raise float_expression to.' required='true' /><output desc='The value of the specified expression raised to the specified power.' xs:type='double'/></rsb:info>";
    }

    @Override
    public String evaluate(String[] args) throws ApiException {
        if ( args.length != 2 ) {
            throw ErrorFactory.create("POWER", "Two parameters are required." );
        }
        // A one-element holder reused for both parses; d is copied out before the second parse
        // overwrites it.
        double[] result = new double[1];
        if ( !NumericArgs.tryParse( args[0], result) ) {
            NumericArgs.reportInvalid ( "POWER", args[0] );
        }
        double d = result[0];

        if ( !NumericArgs.tryParse( args[1], result ) ) {
            NumericArgs.reportInvalid ( "POWER", args[1] );
        }
        double d2 = result[0];

        // Uses Java's text form of a double, so POWER(2, 3) yields "8.0" and POWER(-8, 0.5) yields
        // "NaN".
        return "" + Math.pow(d, d2);
    }
}
