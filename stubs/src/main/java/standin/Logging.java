// Part of the stand-in host (not Minecraft or NeoForge code): the log the game gives mods, on standard error.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.helpers.NOPMDCAdapter;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/**
 * The slf4j provider of the stand-in (registered in {@code META-INF/services}): the mod's loggers write WARN and ERROR
 * lines to standard error, as {@code [level] [logger] message}; {@code -Dstandin.log=info} (or {@code debug},
 * {@code trace}) shows more.
 */
public class Logging implements SLF4JServiceProvider {
    public final Map<String, Logger> loggers = new ConcurrentHashMap<>();
    public final ILoggerFactory factory = name -> loggers.computeIfAbsent(name, StandinLogger::new);
    public final IMarkerFactory markers = new BasicMarkerFactory();
    /**
     * The MDC is a no-op here, so values put into it are dropped and never printed.
     */
    public final MDCAdapter mdc = new NOPMDCAdapter();

    public Logging() {
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return factory;
    }

    @Override
    public IMarkerFactory getMarkerFactory() {
        return markers;
    }

    @Override
    public MDCAdapter getMDCAdapter() {
        return mdc;
    }

    @Override
    public String getRequestedApiVersion() {
        return "2.0.99";
    }

    @Override
    public void initialize() {
    }

    /** The lowest level shown ({@code standin.log}, default WARN). */
    public static Level threshold() {
        try {
            return Level.valueOf(System.getProperty("standin.log", "WARN").toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Level.WARN;
        }
    }

    public static class StandinLogger extends LegacyAbstractLogger {
        public StandinLogger(String name) {
            this.name = name;
        }

        public boolean shown(Level level) {
            return level.toInt() >= threshold().toInt();
        }

        @Override
        public boolean isTraceEnabled() {
            return shown(Level.TRACE);
        }

        @Override
        public boolean isDebugEnabled() {
            return shown(Level.DEBUG);
        }

        @Override
        public boolean isInfoEnabled() {
            return shown(Level.INFO);
        }

        @Override
        public boolean isWarnEnabled() {
            return shown(Level.WARN);
        }

        @Override
        public boolean isErrorEnabled() {
            return shown(Level.ERROR);
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String message, Object[] arguments, Throwable throwable) {
            // The marker is ignored here: it neither filters a line nor appears in it.
            if (!shown(level)) {
                return;
            }
            String text = MessageFormatter.basicArrayFormat(message, arguments);
            synchronized (System.err) {
                // Only the part of the logger name after its last dot is printed, so loggers whose
                // names end alike print the same tag.
                System.err.println("[" + level + "] [" + name.substring(name.lastIndexOf('.') + 1) + "] " + text);
                if (throwable != null) {
                    throwable.printStackTrace(System.err);
                }
            }
        }
    }
}
