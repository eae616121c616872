package monterey.logging;

/**
 * Gives the logger of a class.
 */
public class LoggerFactory {
    public Logger getLogger(Class<?> clazz) {
        // Named by the class's full name, so logging configuration by package applies to it.
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }
}
