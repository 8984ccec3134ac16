package fit.cure.android.googlecast;

/**
 * The app's custom Cast channel; its namespace is the one ChromeCastOptionsProvider names.
 */
public class HelloWorldChannel {
  public String getNamespace() {
    return "urn:x-cast:fit.cure.app";
  }
}
