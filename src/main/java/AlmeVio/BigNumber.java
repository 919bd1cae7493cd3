/*
 * Holds a decimal number as the digit string of an unscaled integer, a separate sign flag and a
 * power-of-ten scale, so the value is unscaled × 10^scale with the sign taken from the flag.
 * toString prints it in exponent form, for example digits 123 with scale 2 as "123E+2".
 * toBigDecimal uses getPrecision to decide whether the digits fit a requested precision: if they
 * fit, it parses the toString form, and if not, it builds a shortened plain "int.frac" string.
 */
package AlmeVio;

import java.math.BigDecimal;
import java.math.BigInteger;

public class BigNumber
{
  
  private boolean positive;
  
  private Object value;
  
  private int scale;
  
  private BigInteger unscaled;
  
  public BigNumber(String value, int scale, boolean positive)
  {
    this.unscaled = new BigInteger(value);
    this.scale = scale;
    this.positive = positive;
  }
  
  public Object getValue()
  {
    return this.value;
  }
  
  public int getScale()
  {
    return this.scale;
  }
  
  /**
   * Counts the digits of the unscaled value and adjusts them for the scale: 123 with scale 2 gives
   * 5, while 5 with scale -3 (0.005) gives max(1, 3) = 3.
   */
  public int getPrecision()
  {
    int totalNum = this.unscaled.toString().length();
    if (this.scale < 0)
    {
      if (-this.scale > totalNum) {
        return -this.scale;
      }
      return totalNum;
    }
    int precision = totalNum + this.scale;
    return precision;
  }
  
  public boolean isPositive()
  {
    return this.positive;
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    if (!this.positive) {
      sb.append("-");
    }
    sb.append(this.unscaled.toString());
    if (this.scale != 0) {
      if (this.scale > 0)
      {
        sb.append("E+");
        sb.append(this.scale);
      }
      else
      {
        sb.append("E-");
        sb.append(-this.scale);
      }
    }
    return sb.toString();
  }
  
  public BigDecimal toBigDecimal(int precision)
  {
    // A zero or negative precision always yields zero, whatever the value.
    if (precision <= 0) {
      return BigDecimal.valueOf(0L);
    }
    int bigDecimalPrecision = getPrecision();
    if (bigDecimalPrecision > precision)
    {
      String digits = this.unscaled.toString();
      // The number of digits left of the decimal point. Zero or less means the value is below one
      // and has -digitsNum zeros after the point before the first digit.
      int digitsNum = digits.length() + getScale();
      String decimalIntPartStr;
      String decimalDecimalPartStr;
      // Example: digits "45" with scale -5 (0.00045) gives digitsNum -3; precision 4 keeps
      // zeros(3) plus "4", which gives 0.0004.
      if (digitsNum <= 0)
      {
        decimalIntPartStr = "0";
        if (precision <= -digitsNum) {
          decimalDecimalPartStr = "0";
        } else if (precision >= digits.length() + -digitsNum) {
          decimalDecimalPartStr = zeros(-digitsNum) + digits;
        } else {
          decimalDecimalPartStr = zeros(-digitsNum) + digits.substring(0, precision - -digitsNum);
        }
      }
      else if (digitsNum >= digits.length())
      {
        decimalDecimalPartStr = "0";
        if (precision <= digits.length()) {
          decimalIntPartStr = digits.length() == precision ? digits : digits.substring(0, precision);
        } else if (precision >= digitsNum) {
          decimalIntPartStr = digitsNum == digits.length() ? digits : digits + zeros(digitsNum - digits.length());
        } else {
          decimalIntPartStr = digits + zeros(precision - digits.length());
        }
      }
      else if (precision <= digitsNum)
      {
        decimalIntPartStr = digits.substring(0, digitsNum == precision ? digitsNum : precision);
        decimalDecimalPartStr = "0";
      }
      else if (precision >= digits.length())
      {
        decimalIntPartStr = digits.substring(0, digitsNum);
        decimalDecimalPartStr = digits.substring(digitsNum, digits.length());
      }
      else
      {
        // Example: digits "12345" with scale -2 (123.45) and precision 4 gives int "123" and
        // fraction "4", so 123.4. Digits are cut off, not rounded.
        decimalIntPartStr = digits.substring(0, digitsNum);
        decimalDecimalPartStr = digits.substring(digitsNum, precision);
      }
      // The sign comes only from the positive flag, and a minus sign is prefixed when it is false.
      String decimalString = (isPositive() ? "" : "-") + decimalIntPartStr + "." + decimalDecimalPartStr;
      
      BigDecimal decimal = new BigDecimal(decimalString);
      return decimal;
    }
    // The precision fits, so the exponent-form text is parsed directly. BigDecimal accepts the
    // "E+n" and "E-n" forms that toString produces.
    String bigDecimalString = toString();
    BigDecimal bigDecimal = new BigDecimal(bigDecimalString);
    return bigDecimal;
  }
  
  /**
   * Returns count '0' characters. A count of zero or less returns an empty string.
   */
  private String zeros(int count)
  {
    StringBuilder sb = new StringBuilder();
    while (count-- > 0) {
      sb.append('0');
    }
    return sb.toString();
  }
}
