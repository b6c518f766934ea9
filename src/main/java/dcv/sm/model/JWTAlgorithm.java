/*
 * Names four JWT signing algorithms: two RSA and two ECDSA.
 */
package dcv.sm.model;

public enum JWTAlgorithm {

    RS256,
    RS384,
    ES256,
    ES384;
}
