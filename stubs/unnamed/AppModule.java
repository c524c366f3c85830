/*
 * Stand-in for the crash-reporting kit's settings module that ActivityMain hands to Injector. It
 * holds no settings and reports nothing.
 */
package unnamed;

public class AppModule {
}
