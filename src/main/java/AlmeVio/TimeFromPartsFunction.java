/*
 * Builds a time string from hour, minute, second, fraction and precision arguments. Each argument
 * is converted to an integer with its own error message. Hour, minute, second and precision are
 * then range checked, and the fraction digits are cut or padded to the precision.
 */
package AlmeVio;

/**
 * TIMEFROMPARTS: builds a time string from hour, minute, second, fraction and precision.
 */
public class TimeFromPartsFunction extends AbstractFunction {

    public TimeFromPartsFunction() {
        super("TIMEFROMPARTS", 12, 5, 5);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
        validateArgs(args);
        int hour, minute, second, fraction, precision;

        try {
            hour = Convert.toInt(args[0], 0);
        } catch (Exception e) {
            throw FunctionException.create("Function", FunctionException.localize("Hour is not a valid value."));
        }

        try {
            minute = Convert.toInt(args[1], 0);
        } catch (Exception e) {
            throw FunctionException.create("Function", FunctionException.localize("Minutes is not a valid value."));
        }

        try {
            second = Convert.toInt(args[2], 0);
        } catch (Exception e) {
            throw FunctionException.create("Function", FunctionException.localize("Seconds is not a valid value."));
        }

        try {
            fraction = Convert.toInt(args[3], 0);
        } catch (Exception e) {
            throw FunctionException.create("Function", FunctionException.localize("Fraction is not valid."));
        }

        try {
            precision = Convert.toInt(args[4], 0);
        } catch (Exception e) {
            throw FunctionException.create("Function", FunctionException.localize("Precision parameter is not valid."));
        }

        // The bounds are inclusive: hour runs from 0 to 23, minute and second from 0 to 59, and
        // precision from 0 to 7.
        if (!(hour >= 0 && hour <= 23)) {
            throw FunctionException.create("Function", FunctionException.localize("Value of hour does not fall into the valid range."));
        }

        if (!(minute >= 0 && minute <= 59)) {
            throw FunctionException.create("Function", FunctionException.localize("Value of minute does not fall into the valid range."));
        }

        if (!(second >= 0 && second <= 59)) {
            throw FunctionException.create("Function", FunctionException.localize("Value of seconds does not fall into the valid range."));
        }

        if (!(precision >= 0 && precision <= 7)) {
            throw FunctionException.create("Function", FunctionException.localize("Value of precision does not fall into the valid range."));
        }

        // The parts are joined without zero padding, so 9, 5 and 7 give "9:5:7".
        String time = hour + ":" + minute + ":" + second;
        String fractionStr = fraction + "";
        // Fits the fraction's decimal digits to the precision. Fraction 5 with precision 3 becomes
        // "500", fraction 12345 with precision 2 becomes "12", and precision 0 drops the fraction.
        if (precision > fractionStr.length() ) {
            for (int diff = precision - fractionStr.length(); diff > 0; diff--) {
                fractionStr += ("0");
            }
        } else if( precision <= 0 ) {
            fractionStr = ("");
        } else {
            fractionStr = fractionStr.substring(0, precision);
        }

        // With a fraction the result looks like "9:5:7.500"; without one, no dot is added.
        if( fractionStr.length() > 0 ) {
            time += ("." + fractionStr);
        }

        return time;
    }
}
