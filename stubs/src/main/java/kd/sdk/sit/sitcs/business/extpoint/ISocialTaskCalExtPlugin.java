// Stand-in for the extension point called once a social task calculation has finished; plug-ins override it.
package kd.sdk.sit.sitcs.business.extpoint;

public interface ISocialTaskCalExtPlugin {
    /** Extension hook: does nothing unless a plug-in implements it. */
    default void afterSocialTaskCalFinished(AfterSocialTaskCalFinishedEventArgs args) {
    }
}
