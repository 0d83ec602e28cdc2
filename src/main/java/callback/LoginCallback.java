package callback;

import types.AgreementType;

/**
 * Events of the sign-in screen.
 */
public interface LoginCallback {
    /**
     * The user tapped the privacy policy or the terms link.
     */
    void onLoginEvent(AgreementType type);

    void onFailure(String reason);
}
