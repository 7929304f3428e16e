// Stand-in for the platform's log factory: writes to stderr; info only with -Dhost.log=info, errors always.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        /**
         * Whether info lines appear is read from the host.log system property on every call, not
         * from the platform's logging configuration; error lines always go to stderr.
         */
        private static boolean infoOn() {
            return "info".equalsIgnoreCase(System.getProperty("host.log"));
        }

        public void info(String msg) {
            if (infoOn()) {
                write("INFO", msg, null);
            }
        }

        public void info(String format, Object... args) {
            if (infoOn()) {
                print("INFO", format, args);
            }
        }

        public void error(String msg) {
            write("ERROR", msg, null);
        }

        public void error(String format, Object... args) {
            print("ERROR", format, args);
        }

        public void error(String msg, Throwable t) {
            write("ERROR", msg, t);
        }

        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), t);
        }

        /** Fills {} slots in order; a trailing Throwable no slot used is printed as the exception. */
        private void print(String level, String format, Object[] args) {
            int n = args == null ? 0 : args.length;
            StringBuilder sb = new StringBuilder();
            int used = 0;
            int from = 0;
            String f = String.valueOf(format);
            for (int i; (i = f.indexOf("{}", from)) >= 0 && used < n; from = i + 2) {
                sb.append(f, from, i).append(args[used++]);
            }
            sb.append(f.substring(from));
            Object last = n > used ? args[n - 1] : null;
            write(level, sb.toString(), last instanceof Throwable ? (Throwable) last : null);
        }

        private void write(String level, String msg, Throwable t) {
            String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
            synchronized (System.err) {
                System.err.println(time + " [" + Thread.currentThread().getName() + "] " + level + " " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace();
                }
            }
        }
    }
}
