package monterey.logging;

import java.util.logging.Level;

/**
 * Logger with printf-style messages, handed on to java.util.logging; a message is formatted only when its level is on.
 */
public class Logger {
    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isTraceEnabled() {
        // Same level as trace, so callers can skip building costly arguments when it is off.
        return delegate.isLoggable(Level.FINEST);
    }

    public void trace(String format, Object... args) {
        log(Level.FINEST, null, format, args);
    }

    public void debug(String format, Object... args) {
        log(Level.FINE, null, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARNING, null, format, args);
    }

    public void warn(Throwable throwable, String format, Object... args) {
        log(Level.WARNING, throwable, format, args);
    }

    /** A message given with no arguments is logged as it is, so that a '%' in it is kept. */
    private void log(Level level, Throwable throwable, String format, Object[] args) {
        // Checked first, so that String.format and the arguments' toString cost nothing when the
        // level is off.
        if (delegate.isLoggable(level)) {
            delegate.log(level, args.length == 0 ? format : String.format(format, args), throwable);
        }
    }
}
