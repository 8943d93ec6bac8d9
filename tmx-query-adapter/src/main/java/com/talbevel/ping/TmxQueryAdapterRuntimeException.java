/*
 * Checked exception that invokeTmxUpdate in TmxQueryApiHelper throws with its error text when the
 * Update API fails and abort is configured.
 */
package com.talbevel.ping;

public class TmxQueryAdapterRuntimeException extends Exception {

	  private static final long serialVersionUID = 1L;

	  public TmxQueryAdapterRuntimeException(String message){
	    super(message);
	  }

	  public TmxQueryAdapterRuntimeException(String message, Throwable cause){
	    super(message, cause);
	  }

	  public TmxQueryAdapterRuntimeException(Throwable cause) {
	    super(cause);
	  }

}
