package callback;

public interface ConvertListener {
    /**
     * A redeem code was accepted; discount is the amount it takes off the price.
     */
    void onConverted(float discount, String code);
}
