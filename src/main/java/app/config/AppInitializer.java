package app.config;

public abstract class AppInitializer {
    static {
        // Instantiated only for its side effects
        new com.huawei.agconnect.core.a.a_2();
    }

    public interface FinishCallback {
        void onFinish();
    }
}
