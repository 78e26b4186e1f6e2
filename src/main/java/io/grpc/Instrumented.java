package io.grpc;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Something that has an id shown in logs, and has stats.
 */
public interface Instrumented<T> extends WithLogId {
  /**
   * Returns a future of the stats.
   */
  ListenableFuture<T> getStats();
}
