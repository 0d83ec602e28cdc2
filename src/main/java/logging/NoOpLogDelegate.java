/*
 * Delegate that ignores every log and reset call and reports logging as disabled.
 */
package logging;

public class NoOpLogDelegate implements Logger.LogDelegate {

    @Override
    public void log(String tag) {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void reset() {
    }
}
