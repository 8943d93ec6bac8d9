package com.talbevel.ping;

public class TmxProfileAdapterRuntimeException extends Exception {

	  private static final long serialVersionUID = 1L;

	  public TmxProfileAdapterRuntimeException(String message){
	    super(message);
	  }

	  public TmxProfileAdapterRuntimeException(String message, Throwable cause){
	    super(message, cause);
	  }

	  public TmxProfileAdapterRuntimeException(Throwable cause) {
	    super(cause);
	  }

}
