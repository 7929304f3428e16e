// Stand-in for the standard implementation of ISocialTaskCalExtPlugin, used when no plug-in replaces it.
package kd.sdk.sit.sitcs.business.extpoint;

public class SocialTaskCalExtPlugin implements ISocialTaskCalExtPlugin {
}
