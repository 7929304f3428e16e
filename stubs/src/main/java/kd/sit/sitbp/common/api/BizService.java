// Stand-in for the sibling module's marker of services looked up through BizServiceFactory.
package kd.sit.sitbp.common.api;

public interface BizService {
}
