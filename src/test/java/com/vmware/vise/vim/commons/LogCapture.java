package com.vmware.vise.vim.commons;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Records what a logger (commons-logging over java.util.logging) writes at or
 * above a level, while open.
 */
public final class LogCapture extends Handler implements AutoCloseable {

   /**
    * Thread-safe list, since records may be published from other threads while a test reads them.
    */
   public final List<LogRecord> records = new CopyOnWriteArrayList<>();
   private final Logger _logger;
   private final Level _previousLevel;

   public LogCapture(String loggerName, Level level) {
      _logger = Logger.getLogger(loggerName);
      // The level is kept so close can restore it; null means the logger inherits its parent's
      // level.
      _previousLevel = _logger.getLevel();
      _logger.setLevel(level);
      _logger.addHandler(this);
   }

   /** @return whether a record at that level holds the text */
   public boolean has(Level level, String text) {
      // Matches the exact level and the unformatted message text.
      return records.stream().anyMatch(r -> r.getLevel() == level && r.getMessage().contains(text));
   }

   @Override
   public void publish(LogRecord record) {
      records.add(record);
   }

   @Override
   public void flush() {
   }

   @Override
   public void close() {
      // Undoes both constructor steps; open the capture in try-with-resources.
      _logger.removeHandler(this);
      _logger.setLevel(_previousLevel);
   }
}
