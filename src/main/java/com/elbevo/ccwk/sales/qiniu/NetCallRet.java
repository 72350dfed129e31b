/*
 * Holds one call result: a status code plus either a response string or an exception. All fields
 * are public and can be changed. The copy constructor copies the three fields' references.
 */
package com.elbevo.ccwk.sales.qiniu;

public class NetCallRet {
	public int statusCode;
	public Exception exception;
	public String response;

	public NetCallRet() {
	}

	public NetCallRet(int statusCode, String response) {
		this.statusCode = statusCode;
		this.response = response;
	}

	public NetCallRet(int statusCode, Exception ex) {
		this.statusCode = statusCode;
		this.exception = ex;
	}

	public NetCallRet(NetCallRet ret) {
		this.statusCode = ret.statusCode;
		this.exception = ret.exception;
		this.response = ret.response;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getResponse() {
		return response;
	}

	public boolean ok() {
		// Integer division keeps only the hundreds digit, so 204 gives 2 and is ok. 301 gives 3
		// and is not ok, and a 200 with an exception set is not ok either.
		return statusCode / 100 == 2 && exception == null;
	}
	
	public Exception getException() {
		return exception;
	}

	public String toString() {
		// The exception message comes first, then the response, and the bare status code last.
		if (exception != null) {
			return exception.getMessage();
		} else if (response != null) {
			return response;
		} else {
			return String.valueOf(statusCode);
		}
	}
}
