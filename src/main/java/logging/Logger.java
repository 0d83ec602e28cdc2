/*
 * Static logging facade that routes every call to a LogDelegate. The delegate is created lazily
 * with double-checked locking on the volatile field. In this code it is always a NoOpLogDelegate,
 * so log and reset do nothing and isEnabled returns false.
 */
package logging;

public class Logger {

    private static volatile LogDelegate delegate = null;

    static {
        new Initializer();
    }

    private Logger(){}

    public static void log(String log){
        getDelegate().log(log);
    }

    public static void reset(){
        getDelegate().reset();
    }

    private static LogDelegate getDelegate(){
        if (delegate == null){
            synchronized (Logger.class){
                // Checked again inside the lock, so two threads racing past the first check create
                // only one delegate.
                if (delegate == null){
                    delegate = new NoOpLogDelegate();
                }
            }
        }
        return delegate;
    }

    public static boolean isEnabled(){
        return getDelegate().isEnabled();
    }

    private static final class Initializer {
    }

    public interface LogDelegate{
        void log(String tag);

        boolean isEnabled();

        void reset();
    }
}
