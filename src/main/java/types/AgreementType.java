/*
 * Names the two agreement kinds: privacy and protocol.
 */
package types;

public enum AgreementType {
    privacy, protocol
}
