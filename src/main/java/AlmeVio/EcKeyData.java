package AlmeVio;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;

/**
 * Abstract class that implements common functionality for elliptic curve keys.
 */
abstract class EcKeyData extends KeyData {

    protected ECPoint publicPoint = null; // Public key
    // component
    protected BigInteger privateValue = null;// Private key
    // component
    protected ECParameterSpec params = null; // Curve parameters

    protected EcKeyData() {
        keyType = 3;
    }

    protected void validate(String provider)
            throws CodedException {

        // Check the params first and them build the key spec objects.
        if (params == null) {
            throw new CodedException(280,
                    "EC key data contained no EC parameter.");
        }

        // At least one of the public point and the private value is required; the curve parameters
        // are always required.
        if (null == publicPoint && null == privateValue) {
            throw new CodedException(280,
                    "EC key data contained no public or private values.");
        }

        try {
            // Validate the keys.
            KeyFactory kf = getKeyFactory("EC", provider);
            if (null != publicPoint) {
                publicKey = kf.generatePublic(new ECPublicKeySpec(
                        publicPoint, params));
            }
            if (null != privateValue) {
                privateKey = kf.generatePrivate(new ECPrivateKeySpec(
                        privateValue, params));
            }
        } catch (Exception e) {
            // Key not valid.
            String msg = "Could not validate EC key data.";
            throw new CodedException(280, msg);
        }
    }

    /**
     * Get the strength of this key. The meaning of this value depends on the key.
     * 
     * @return an; The strength of this key in number of bits, or 0 if unavailable or unsupported.
     */
    public int getKeyStrength() {

        // Return the private value if available, else the public one.
        if (privateValue != null) {
            // This is the bit length of the value, not of the curve. A P-256 private value below
            // 2^255 reports 255.
            return privateValue.bitLength();
        }
        if (publicPoint != null) {
            // Only the affine X coordinate is measured.
            return publicPoint.getAffineX().bitLength();
        }
        return 0;
    }

    /**
     * Function to convert x and y values of an EC point into an elementary string.
     * 
     * @param xCoord
     *            byte[]; Ther x coordinate.
     * @param yCoord
     *            byte[]; The Y cordinate.
     * @param nSize
     *            int; The byte size of the two values to use for padding.
     * @return byte[]: The encoded x and y coordinates of the EC public key point.
     */
    public static byte[] encodePoint(byte[] xCoord, byte[] yCoord,
            int nSize) {
        // Build a byte writer to write the EC point.
        ByteWriter oPtBuffer = new ByteWriter();
        // A 0x04 prefix marks an uncompressed point, so the output is 1 + 2 × the padded length:
        // with a length of 32, 65 bytes.
        oPtBuffer.writeByte((byte) 4); // Header for uncompressed public
        // key.

        // Add x and y coordinates to the buffer.
        xCoord = EcCurves.padLeft(xCoord,
                EcCurves.byteLength(nSize));
        yCoord = EcCurves.padLeft(yCoord,
                EcCurves.byteLength(nSize));
        oPtBuffer.writeBytes(xCoord);
        oPtBuffer.writeBytes(yCoord);
        return oPtBuffer.toByteArray();
    }

    /**
     * Reconstruct an EC point from the encoded key value.
     * 
     * @param byte[] bEncoded The encoded EC point.
     * @param sCurve
     *            The string representation of the NamedCurve.
     * @return ECPoint; The EC point.
     */
    public static ECPoint decodePoint(byte[] bEncoded, String curve) {

        ECPoint oEcPoint = null;
        // Null input gives null.
        if (null == bEncoded) {
            return oEcPoint;
        }

        // Decode the encoded value.
        byte[] bEC = KeyDecoder.decode(bEncoded);
        int nPos = 0;
        // A negative length means the curve name is unknown.
        final int MCL = EcCurves.byteLength(EcCurves.curveIndex(curve));

        // Guaranty we got the NamedCurve.
        if (MCL < 0) {
            throw new CodedException(280,
                    "Error decoding key: unknown curve information.");
        }

        // Check for expected octet string header and defined size of x and y
        // integers.
        if (bEC[nPos++] == 4 && bEC.length == 2 * MCL + 1) {
            // Signum 1 reads the bytes as an unsigned magnitude, so coordinates with the top bit
            // set stay positive.
            oEcPoint = new ECPoint(new BigInteger(1,
                    ArrayUtil.subarray(bEC, nPos, MCL)),
                    new BigInteger(1, ArrayUtil.subarray(bEC,
                            nPos + MCL, MCL)));
        } else {
            throw new CodedException(280,
                    "Error decoding key: invalid EC public key.");
        }

        return oEcPoint;
    }

    /**
     * Returns the parameter spec of the given named curve.
     * 
     * @param curve
     *            String; The name of the MC.
     * @return ECPArameterSpec
     */
    protected static ECParameterSpec getParameterSpec(String curve) {
        ECParameterSpec ret = null;

        // Get the domain parameters for the curve.
        NamedCurve nc = EcCurves.getCurve(EcCurves.curveIndex(curve));
        // An unknown curve name throws here instead of returning null.
        if (null == nc) {
            throw new CodedException(280,
                    "Error decoding key: unsupported EC curve.");
        }

        // Build the domain parameters.
        ECFieldFp ecfp = new ECFieldFp(new BigInteger(1, nc.prime));
        EllipticCurve curve2 = new EllipticCurve(ecfp, new BigInteger(1,
                nc.coeffA),
                new BigInteger(1, nc.coeffB), nc.seed);
        // All curve values are read as unsigned big-endian, and the cofactor is always 1.
        ret = new ECParameterSpec(curve2, new ECPoint(
                new BigInteger(1, nc.generatorX), new BigInteger(1,
                        nc.generatorY)),
                new BigInteger(1, nc.order), 1);

        return ret;
    }

    /**
     * This method translates the NIST name of an elliptic curve to the ASN.1 Object Identifier string.
     * 
     * @param curve
     *            The NIST name of the curve.
     * @return String; The ASN.1 Object Identifer representation.
     */
    public static String toOid(String curve) {

        // Null does not get translated.
        if (null == curve) {
            return null;
        }

        // Translate to the OID representation.
        String ret = null;
        // Matching is case-insensitive, and unknown names return null. This mapping and
        // toCurveName must stay exact inverses.
        if (curve.equalsIgnoreCase("nistp256")) {
            ret = "1.2.840.10045.3.1.7";
        } else if (curve.equalsIgnoreCase("nistp384")) {
            ret = "1.3.132.0.34";
        } else if (curve.equalsIgnoreCase("nistp521")) {
            ret = "1.3.132.0.35";
        }

        return ret;
    }

    /**
     * This method translates the ASN.1 Object Identifier string of an elliptic curve to its NIST name.
     * 
     * @param oid
     *            The string representation of the OID.
     * @return String; The NIST name of the curve.
     */
    public static String toCurveName(String oid) {

        // Base case.
        if (null == oid) {
            return null;
        }

        // Translate to the NIST name.
        String ret = null;
        if (oid.equalsIgnoreCase("1.2.840.10045.3.1.7")) {
            ret = "nistp256";
        } else if (oid.equalsIgnoreCase("1.3.132.0.34")) {
            ret = "nistp384";
        } else if (oid.equalsIgnoreCase("1.3.132.0.35")) {
            ret = "nistp521";
        }

        return ret;

    }

    /**
     * This method returns the index of a parameter spec wrt the type defined in he EC key package.
     * 
     * @param ps
     *            ECParameterSpec; The parameter spec.
     * @return int; The index of the parameter spec type.
     */
    public static int getCurveIndex(ECParameterSpec ps) {

        // Base case.
        if (null == ps) {
            // Null gives -1, the same as no match.
            return -1;
        }

        // Build a named curve from the domain parameters.
        ECFieldFp ecParams = (ECFieldFp) ps.getCurve()
                .getField();
        // toByteArray gives two's-complement bytes, which add a leading zero byte when the top bit
        // is set. The bytes can therefore differ from the unsigned ones read in getParameterSpec.
        NamedCurve nc = new NamedCurve(toBytes(
                ecParams.getP()), toBytes(ps.getCurve()
                        .getA()),
                toBytes(ps.getCurve().getB()), toBytes(ps.getGenerator()
                        .getAffineX()),
                toBytes(ps.getGenerator().getAffineY()),
                toBytes(ps.getOrder()), ps.getCurve().getSeed(),
                "");

        return EcCurves.indexOf(nc);
    }

    protected static byte[] toBytes(BigInteger b) {
        // Null passes through as null.
        return null == b ? null : b.toByteArray();
    }
}
