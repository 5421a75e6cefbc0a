package com.miririo.vsoa.tlschannel;

/**
 * Carries a Runnable.
 */
class RunnableTask extends TlsBase {

  private static final long serialVersionUID = -936451835836926915L;

  private final Runnable task;

  /**
   * Holds the task as given; null is not rejected here.
   */
  public RunnableTask(Runnable task) {
    this.task = task;
  }
  
  public Runnable getRunnable() {
    return task;
  }
}
