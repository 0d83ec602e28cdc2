/* Stand-in for AGConnect core (com.huawei.agconnect:agconnect-core), which no registry serves: the component
   that app.config.AppInitializer builds only for its side effects. The stand-in has no services to
   register, so building it does nothing; the default instance comes from b_2.f(Context). */
package com.huawei.agconnect.core.a;

public class a_2 {
    public a_2() {
    }
}
