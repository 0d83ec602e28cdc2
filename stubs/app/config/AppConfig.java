/* Stand-in for AGConnect core (com.huawei.agconnect:agconnect-core), which no registry serves: the type that
   app.config.ServiceContext.getConfig() returns (AGConnect's route/region policy). Nothing in the project
   reads it, so it carries nothing. */
package app.config;

public final class AppConfig {
}
