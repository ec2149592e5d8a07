/*
 * Numeric codes for job status, job action, per-number result status and list-entry status, which
 * are written to and compared against database columns.
 */
package com.miberio.magri.bsu.constants;

public class DatabaseConstants {
  
  /**
   * Values repeat across groups; 100 means a completed job, the subscribe action, a successful
   * number and a processed list entry. Compare a value only within its own group.
   */
  public static final Integer BULK_SUB_UNSUB_JOB_STATUS_CREATED = -100;
  
  public static final Integer BULK_SUB_UNSUB_JOB_STATUS_READY = 0;
  
  public static final Integer BULK_SUB_UNSUB_JOB_STATUS_RUNNING = 20;
  
  public static final Integer BULK_SUB_UNSUB_JOB_STATUS_PAUSE = 40;  
    
  public static final Integer BULK_SUB_UNSUB_JOB_STATUS_REUSE = 60;
  
  public static final Integer BULK_SUB_UNSUB_JOB_STATUS_COMPLETED = 100;
  
  /**
   * RequestThread matches its action against these with equals on boxed Integers.
   */
  public static final Integer BULK_SUB_UNSUB_JOB_ACTION_SUB = 100;
  
  public static final Integer BULK_SUB_UNSUB_JOB_ACTION_UNSUB = 200;
  
  public static final Integer JOB_ID_STATUS_INVALID = -100;
  
  public static final Integer JOB_ID_STATUS_SUCCESSFUL = 100;
  
  public static final Integer JOB_ID_STATUS_NOT_ACTIVE_SUBSCRIBER = 200;
  
  public static final Integer JOB_ID_STATUS_UNSUCCESSFUL = 300;
  
  /**
   * RequestThread sets PROCESSED after each attempt on a number, whatever the result.
   */
  public static final Integer LIST_ID_STATUS_UNPROCESSED = -100;
  
  public static final Integer LIST_ID_STATUS_PROCESSING = 50;
  
  public static final Integer LIST_ID_STATUS_PROCESSED = 100;
  
}
