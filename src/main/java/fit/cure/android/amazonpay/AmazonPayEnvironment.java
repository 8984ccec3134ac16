/*
 * Maps an environment name, compared without regard to case, to the base API URL that payment
 * requests are built on.
 */
package fit.cure.android.amazonpay;

public class AmazonPayEnvironment {
  private static String PROD_URL = "https://www.shop.example/api/";
  private static String STAGE_URL = "https://stage1234.shop.example/api/";

  public static String getCurefitAPIEndpoint(String environment) {
    String curefitAPIEndpoint;
    if (environment.equalsIgnoreCase("LOCAL")) {
      curefitAPIEndpoint = STAGE_URL;
    } else if (environment.equalsIgnoreCase("SANDBOX")) {
      curefitAPIEndpoint = STAGE_URL;
    } else if (environment.equalsIgnoreCase("PRODUCTION")) {
      curefitAPIEndpoint = PROD_URL;
    } else {
      // Any unrecognised name, such as "DEV", falls back to the staging URL; only PRODUCTION
      // selects the production one, and a null name throws.
      curefitAPIEndpoint = STAGE_URL;
    }
    return curefitAPIEndpoint;
  }
}
