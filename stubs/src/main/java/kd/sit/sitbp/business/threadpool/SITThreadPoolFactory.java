// Stand-in for the sibling module's thread pool factory: one shared pool per kind of work.
package kd.sit.sitbp.business.threadpool;

import host.Pools;
import kd.bos.threads.ThreadPool;

public class SITThreadPoolFactory {
    private static ThreadPool taxcalHanddata;
    private static ThreadPool socialCal;
    private static ThreadPool socialBaseCal;

    private SITThreadPoolFactory() {
    }

    public static synchronized ThreadPool getTaxcalHanddataThreadPool() {
        if (taxcalHanddata == null) {
            taxcalHanddata = Pools.newPool("sit-taxcal-handdata", 4);
        }
        return taxcalHanddata;
    }

    public static synchronized ThreadPool getSocialCalThreadPool() {
        if (socialCal == null) {
            socialCal = Pools.newPool("sit-social-cal", 4);
        }
        return socialCal;
    }

    public static synchronized ThreadPool getSocialBaseCalThreadPool() {
        if (socialBaseCal == null) {
            socialBaseCal = Pools.newPool("sit-social-basecal", 4);
        }
        return socialBaseCal;
    }
}
