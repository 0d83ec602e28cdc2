package callback;

import com.yx.infos.BoolFlag;

public interface RestrictionListener {
    /**
     * payLimit.enabled is true when paying is restricted for this user.
     */
    void onLoaded(BoolFlag payLimit);
}
